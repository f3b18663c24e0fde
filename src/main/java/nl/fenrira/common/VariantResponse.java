/*
 * A lazily created shared ResponseProcessor that reads one variant from the serializer into a
 * one-element array; on an IOException the element stays null.
 */
package nl.fenrira.common;

import java.io.IOException;

public class VariantResponse implements ResponseProcessor
{
  private static VariantResponse singleton = null;

  public static VariantResponse getSingleton()
  {
    if (singleton == null)
      singleton = new VariantResponse();
    return singleton;
  }

  public Object[] processResult(Serializer reader)
  {
    Object[] result = {null};
    try
    {
      result[0] = reader.readVariant();
    }
    catch (IOException e)
    {
    }
    return result;
  }
}
