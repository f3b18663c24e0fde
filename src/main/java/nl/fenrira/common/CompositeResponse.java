/*
 * Combines several response processors into one, so a single reply can hold several results read
 * one after another from the same Serializer; each child's first value fills one slot of the
 * combined result.
 */
package nl.fenrira.common;

public class CompositeResponse implements ResponseProcessor {
	ResponseProcessor[] children = null;

	public CompositeResponse(ResponseProcessor... subprocessors)	{
		// With no subprocessors, children stays null.
		if (subprocessors.length > 0) {
			children = new ResponseProcessor[subprocessors.length];
			System.arraycopy(subprocessors, 0, children, 0, children.length);
		}
	}

	@Override
	public Object[] processResult(Serializer reader) {
		Object[] result = new Object[children.length];
		int i = -1;

		// The children read in order from the shared reader, so their order must match the reply's
		// layout; a child that returns an empty array gives null, e.g. [a, b] and [] give [a,
		// null].
		for (ResponseProcessor child: children)	{
			Object[] subresult = child.processResult(reader);
			result[++i] = (subresult.length > 0) ? subresult[0] : null;
		}
		return result;
	}
}
