/*
 * Package-private contract: given a Serializer, return an array of result objects.
 */
package nl.fenrira.common;

interface ResponseProcessor
{
	Object[] processResult(Serializer serializer);
}
