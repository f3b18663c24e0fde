package nl.fenrira.common;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

/**
 * Reads and writes the binary messages exchanged with the school server (Medius). All integers are
 * little-endian, strings are an Int32 byte length followed by UTF-8 bytes. A message starts with a
 * 28-byte header ("RO107", 7 zero bytes, 16-byte client id), then the interface and message name.
 */
public class Serializer
{
	public static final int VARIANT_NULL = 0;
	public static final int VARIANT_INT32 = 3;
	public static final int VARIANT_DOUBLE = 5;
	public static final int VARIANT_DATE = 7;
	public static final int VARIANT_STRING = 8;
	public static final int VARIANT_BOOLEAN = 11;
	public static final int VARIANT_ARRAY = 12;
	public static final int VARIANT_BINARY = 13;
	public static final int VARIANT_INT64 = 20;

	private static final int HEADER_SIZE = 28;
	/** Days between 1899-12-30 (OLE date zero) and 1970-01-01. */
	private static final double OLE_EPOCH_DAYS = 25569.0;
	private static final long DAY_MILLIS = 86400000L;

	public int pos = 0;
	private byte[] buffer;
	private ByteArrayOutputStream out = null;
	private String foutMelding = "";

	/** Reader over a complete message (or payload); nothing is parsed yet. */
	public Serializer(byte[] buffer)
	{
		this.buffer = (buffer == null) ? new byte[0] : buffer;
	}

	/** Empty writer. */
	public Serializer()
	{
		this.buffer = new byte[0];
		this.out = new ByteArrayOutputStream();
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferLength()
	{
		return buffer.length;
	}

	// ---------------------------------------------------------------- reading

	private void need(int count) throws EOFException
	{
		if (pos + count > buffer.length)
			throw new EOFException("Einde van het bericht bereikt");
	}

	private int readInt32() throws IOException
	{
		need(4);
		int value = (buffer[pos] & 0xff) | ((buffer[pos + 1] & 0xff) << 8) | ((buffer[pos + 2] & 0xff) << 16) | ((buffer[pos + 3] & 0xff) << 24);
		pos += 4;
		return value;
	}

	private long readInt64() throws IOException
	{
		long low = readInt32() & 0xffffffffL;
		long high = readInt32();
		return (high << 32) | low;
	}

	private byte[] readBytes(int count) throws IOException
	{
		need(count);
		byte[] result = new byte[count];
		System.arraycopy(buffer, pos, result, 0, count);
		pos += count;
		return result;
	}

	/**
	 * Reads the header, the interface and the message name. False when the buffer is no RO107
	 * message. A server error reply (message "Exception") throws ROException with the server's text.
	 */
	public boolean readROHeader(String clientId, String iface, String method) throws ROException
	{
		if (buffer.length < HEADER_SIZE || buffer[0] != 'R' || buffer[1] != 'O' || buffer[2] != '1' || buffer[3] != '0' || buffer[4] != '7')
			return false;
		pos = HEADER_SIZE;
		try
		{
			String replyIface = readString();
			String replyMethod = readString();
			if ("Exception".equalsIgnoreCase(replyMethod))
			{
				foutMelding = readString();
				throw new ROException(foutMelding);
			}
			if (iface != null && !iface.equalsIgnoreCase(replyIface))
				throw new ROException("Wrong interface responded: " + replyIface);
			if (method != null && !method.equalsIgnoreCase(replyMethod))
				throw new ROException("Wrong method responded: " + replyMethod);
		}
		catch (IOException e)
		{
			throw new ROException("Ongeldig bericht", e);
		}
		return true;
	}

	public String readString() throws IOException
	{
		int length = readInt32();
		return new String(readBytes(length), "UTF-8");
	}

	public boolean readROBoolean() throws IOException
	{
		return readBytes(1)[0] != 0;
	}

	public byte[] readROBinary() throws IOException
	{
		return readBytes(readInt32());
	}

	public void SkipROBinary() throws IOException
	{
		int length = readInt32();
		need(length);
		pos += length;
	}

	/**
	 * Reads one typed value: Integer, Long, Double, Date, String, Boolean, Object[] (array),
	 * byte[] (binary) or null.
	 */
	public Object readVariant() throws IOException
	{
		int type = readInt32();
		switch (type)
		{
			case VARIANT_NULL:
				return null;
			case VARIANT_INT32:
				return Integer.valueOf(readInt32());
			case VARIANT_INT64:
				return Long.valueOf(readInt64());
			case VARIANT_DOUBLE:
				return Double.valueOf(Double.longBitsToDouble(readInt64()));
			case VARIANT_DATE:
				return fromOADate(Double.longBitsToDouble(readInt64()));
			case VARIANT_STRING:
				return readString();
			case VARIANT_BOOLEAN:
				return Boolean.valueOf(readROBoolean());
			case VARIANT_ARRAY:
				int count = readInt32();
				Object[] items = new Object[count];
				for (int i = 0; i < count; i++)
					items[i] = readVariant();
				return items;
			case VARIANT_BINARY:
				return readROBinary();
			default:
				throw new IOException("Onbekend varianttype " + type);
		}
	}

	public DataTable readDataTable() throws IOException
	{
		DataTable table = new DataTable();
		table.TableName = readString();
		int columnCount = readInt32();
		for (int i = 0; i < columnCount; i++)
		{
			String name = readString();
			table.Columns.add(new DataColumn(name, typeForCode(readInt32())));
		}
		int rowCount = readInt32();
		for (int r = 0; r < rowCount; r++)
		{
			DataRow row = new DataRow();
			for (DataColumn column : table.Columns)
				row.put(column.Name, readVariant());
			table.add(row);
		}
		return table;
	}

	/**
	 * The server's message: from an error reply, or a string left after the fields already read.
	 */
	public String getFoutMelding()
	{
		if (pos < buffer.length)
		{
			int start = pos;
			try
			{
				foutMelding = readString();
			}
			catch (IOException e)
			{
				pos = start;
			}
		}
		return foutMelding;
	}

	// ---------------------------------------------------------------- writing

	protected void writeInt32(int value)
	{
		out.write(value);
		out.write(value >> 8);
		out.write(value >> 16);
		out.write(value >> 24);
	}

	private void writeInt64(long value)
	{
		writeInt32((int) value);
		writeInt32((int) (value >> 32));
	}

	/** Writes the 28-byte header and the names; clientId null gives a zero id. */
	public void writeROHeader(byte[] clientId, String iface, String method)
	{
		out.write('R');
		out.write('O');
		out.write('1');
		out.write('0');
		out.write('7');
		for (int i = 0; i < 7; i++)
			out.write(0);
		for (int i = 0; i < 16; i++)
			out.write(clientId != null && i < clientId.length ? clientId[i] : 0);
		writeString(iface);
		writeString(method);
	}

	public void writeString(String value)
	{
		byte[] bytes;
		try
		{
			bytes = (value == null ? "" : value).getBytes("UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
		writeInt32(bytes.length);
		out.write(bytes, 0, bytes.length);
	}

	public void writeROBoolean(boolean value)
	{
		out.write(value ? 1 : 0);
	}

	public void writeROBinary(byte[] value)
	{
		if (value == null)
			value = new byte[0];
		writeInt32(value.length);
		out.write(value, 0, value.length);
	}

	public void writeVariant(Object value)
	{
		if (value == null || value instanceof DBNull)
			writeInt32(VARIANT_NULL);
		else if (value instanceof Integer || value instanceof Short || value instanceof Byte)
		{
			writeInt32(VARIANT_INT32);
			writeInt32(((Number) value).intValue());
		}
		else if (value instanceof Long)
		{
			writeInt32(VARIANT_INT64);
			writeInt64((Long) value);
		}
		else if (value instanceof Double || value instanceof Float)
		{
			writeInt32(VARIANT_DOUBLE);
			writeInt64(Double.doubleToLongBits(((Number) value).doubleValue()));
		}
		else if (value instanceof Date)
		{
			writeInt32(VARIANT_DATE);
			writeInt64(Double.doubleToLongBits(toOADate((Date) value)));
		}
		else if (value instanceof Boolean)
		{
			writeInt32(VARIANT_BOOLEAN);
			writeROBoolean((Boolean) value);
		}
		else if (value instanceof byte[])
		{
			writeInt32(VARIANT_BINARY);
			writeROBinary((byte[]) value);
		}
		else if (value instanceof int[])
		{
			int[] items = (int[]) value;
			writeInt32(VARIANT_ARRAY);
			writeInt32(items.length);
			for (int item : items)
				writeVariant(Integer.valueOf(item));
		}
		else if (value instanceof Object[] || value instanceof Collection)
		{
			Object[] items = (value instanceof Collection) ? ((Collection<?>) value).toArray() : (Object[]) value;
			writeInt32(VARIANT_ARRAY);
			writeInt32(items.length);
			for (Object item : items)
				writeVariant(item);
		}
		else
		{
			writeInt32(VARIANT_STRING);
			writeString(value.toString());
		}
	}

	public byte[] toByteArray()
	{
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- types and dates

	private static Type typeForCode(int code) throws IOException
	{
		switch (code)
		{
			case VARIANT_INT32: return Integer.class;
			case VARIANT_INT64: return Long.class;
			case VARIANT_DOUBLE: return Double.class;
			case VARIANT_DATE: return Date.class;
			case VARIANT_STRING: return String.class;
			case VARIANT_BOOLEAN: return Boolean.class;
			case VARIANT_BINARY: return byte[].class;
			default: throw new IOException("Onbekend kolomtype " + code);
		}
	}

	/** OLE automation date (days since 1899-12-30, local wall-clock time) of a Date. */
	public static double toOADate(Date date)
	{
		long millis = date.getTime();
		long local = millis + TimeZone.getDefault().getOffset(millis);
		return OLE_EPOCH_DAYS + (double) local / DAY_MILLIS;
	}

	public static Date fromOADate(double days)
	{
		long local = Math.round((days - OLE_EPOCH_DAYS) * DAY_MILLIS);
		TimeZone tz = TimeZone.getDefault();
		long millis = local - tz.getOffset(local);
		// Around a clock change the offset of the guess may differ from the result's.
		millis = local - tz.getOffset(millis);
		return new Date(millis);
	}

	/** The date as an int yyyyMMdd. */
	public static int DateTimeAsIntValue(Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
	}
}
