/*
 * Parses a packed key/value table from a byte array or a decoded resource and serves typed
 * lookups. The constructors fill the buffer, then parse reads it once with a moving position.
 * Parsing builds dotted, lowercased keys from a shared name list and stores boxed values or arrays
 * in a Hashtable. After that the buffer is released, and the getters convert between integer, long
 * and fixed-point forms on each lookup.
 */
package unnamed;

import java.util.Hashtable;

public final class DataTable
{
	private Hashtable table;
	private byte[] buf;
	private int position = 0;

	public DataTable(byte[] buf)
	{
		this.buf = buf;
		// The initial capacity is a rough guess of one entry per 150 bytes of input.
		table = new Hashtable(buf.length / 150);
		parse();
	}

	public DataTable(String resourceName)
	{
		buf = ResourceStore.readDecodedBytes(resourceName);

		table = new Hashtable(buf.length / 150);
		parse();
	}

	private DataTable()
	{
	}

	private void parse()
	{
		// The first 11 bytes are a header whose content is not read.
		skip(7);
		skip(4);

		// Each name in the list is ASCII-length-prefixed by one byte, and indexSize (1 or 2) sets
		// how record keys refer to them.
		String[] args = new String[readInt()]; // arg count
		byte indexSize = readByte(); // arg index length in bytes

		for (int i = 0; i < args.length; i++)
		{
			args[i] = readString(readByte()); // length-prefixed
		}

		Object key = null;
		Object value = null;

		while (position < buf.length)
		{
			byte attr_len = readByte();
			StringBuffer attr_name = new StringBuffer();

			switch (indexSize)
			{
				case 1:

					for (int i = 0; i < attr_len; i++)
					{
						// A key with three parts, indexes 0, 4 and 2, becomes args[0] + "." +
						// args[4] + "." + args[2].
						attr_name.append(args[readUnsignedByte()]);

						if (i < (attr_len - 1))
						{
							attr_name.append('.');
						}
					}
					break;

				case 2:
					for (int i = 0; i < attr_len; i++)
					{
						attr_name.append(args[readUnsignedShort()]);
						if (i < (attr_len - 1))
						{
							attr_name.append('.');
						}
					}

					break;
			}

			// Keys are stored lowercased, and lookup lowercases its argument, so lookups ignore
			// case.
			key = attr_name.toString().toLowerCase();

			byte type = readByte();
			// Types 1-3 become Integer, 6 and 11 become String, 7, 8 and 13 become byte, short and
			// long arrays, and 12 becomes Long.
			switch (type)
			{
				case 1:
					value = new Integer(readByte());
					break;
				case 2:
					value = new Integer(readShort());
					break;
				case 3:
					value = new Integer(readInt());
					break;
				case 6:
					value = readString(readUnsignedShort());
					break;
				case 7:
					byte[] nums = new byte[readUnsignedShort()];
					for (int i = 0; i < nums.length; i++)
					{
						nums[i] = readByte();
					}
					value = nums;
					break;
				case 8:
					short[] snums = new short[readUnsignedShort()];
					for (int i = 0; i < snums.length; i++)
					{
						snums[i] = readShort();
					}
					value = snums;
					break;
				case 11:
					if (indexSize == 1)
					{
						value = new String(args[readUnsignedByte()]);
					}
					else
					{
						value = new String(args[readUnsignedShort()]);
					}

					break;
				case 12:
					value = new Long(readLong());
					break;
				case 13:
					long[] lnums = new long[readUnsignedShort()];
					for (int i = 0; i < lnums.length; i++)
					{
						lnums[i] = readLong();
					}
					value = lnums;
					break;
			}
			table.put(key, value);
		}

		// The buffer is dropped after parsing, so the read helpers cannot be used once
		// construction ends.
		buf = null;
	}

	public final int getInt(String str)
	{
		// -911 is returned when the key is absent or the text fails to parse.
		int result = -911;
		Object obj;

		if ((obj = lookup(str)) != null)
		{
			if (obj instanceof Integer)
			{
				return ((Integer) obj).intValue();
			}

			if (obj instanceof Long)
			{
				// Long values are fixed-point with 0x100000 as one, so 0x280000 returns 2.
				return (int) (((Long) obj).longValue() / 0x100000L);
			}

			return HexIntParser.parseInt(obj.toString(), result);
		}

		return result;
	}

	public final long getLong(String str)
	{
		long result = -911L;
		Object obj;

		// A non-Long value is parsed from its text and scaled up, so an Integer 3 returns
		// 0x300000.
		if ((obj = lookup(str)) != null)
		{
			if (obj instanceof Long)
			{
				return ((Long) obj).longValue();
			}

			// hack: return integer scaled to fixed like a long
			return Long.parseLong(obj.toString()) * 0x100000L;
		}

		return result;
	}

	public final String getString(String str)
	{
		Object obj = null;

		if ((obj = lookup(str)) == null)
		{
			return null;
		}

		// hack: return stripped of enclosing quotes
		String resultStr = obj.toString();


		// A quoted value such as "\"abc\"" returns abc, the text up to the next quote.
		if (resultStr.charAt(0) == '"')
		{
			int endIndex = resultStr.indexOf("\"", 1);
			return resultStr.substring(1, endIndex);
		}

		return resultStr;
	}

	public final int[] getIntArray(String str)
	{
		int[] result = null;
		Object obj = lookup(str);

		// Short and byte arrays are widened element by element, a single Integer becomes a
		// one-element array, and any other value, or a missing key, gives null.
		if (obj instanceof int[])
		{
			return (int[]) obj;
		}
		else if (obj instanceof short[])
		{
			short[] sobj = (short[]) obj;
			result = new int[sobj.length];

			for (int i = 0; i < sobj.length; i++)
			{
				result[i] = sobj[i];
			}
		}
		else if (obj instanceof byte[])
		{
			byte[] bobj = (byte[]) obj;
			result = new int[bobj.length];
			for (int i = 0; i < bobj.length; i++)
			{
				result[i] = bobj[i];
			}
		}
		else if (obj instanceof Integer)
		{
			result = new int[1];
			result[0] = (Integer) obj;
		}

		return result;
	}

	public final long[] getLongArray(String str)
	{
		long[] result = null;
		Object obj = null;

		if ((obj = lookup(str)) != null)
		{
			if (obj instanceof long[])
			{
				return (long[]) obj;
			}
			else if (obj instanceof short[])
			{
				short[] sobj = (short[]) obj;
				result = new long[sobj.length];
				for (int i = 0; i < sobj.length; i++)
				{
					// Every element is scaled into fixed-point, so a short 2 becomes 0x200000.
					result[i] = ((long) sobj[i]) * 0x100000L;
				}
			}
			else if (obj instanceof byte[])
			{
				byte[] bobj = (byte[]) obj;
				result = new long[bobj.length];
				for (int i = 0; i < bobj.length; i++)
				{
					result[i] = ((long) bobj[i]) * 0x100000L;
				}
			}
			else if (obj instanceof int[])
			{
				int[] sobj = (int[]) obj;
				result = new long[sobj.length];
				for (int i = 0; i < sobj.length; i++)
				{
					result[i] = ((long) sobj[i]) * 0x100000L;
				}
			}
		}

		return result;
	}

	private Object lookup(String str)
	{
		return table.get(str.toLowerCase());
	}

	private short readShort()
	{
		// Values are big-endian: bytes 0x01 0x02 give 258, and 0xFF 0xFE give -2 after the short
		// cast.
		return (short) (((buf[position++] & 0xff) << 8) + (buf[position++] & 0xff));
	}

	private int readUnsignedShort()
	{
		// The same bytes 0xFF 0xFE give 65534 here, since there is no cast to short.
		return ((buf[position++] & 0xff) << 8) + (buf[position++] & 0xff);
	}

	private short readUnsignedByte()
	{
		return (short) (buf[position++] & 0xff);
	}

	private byte readByte()
	{
		return buf[position++];
	}

	private int readInt()
	{
		return ((buf[position++] & 0xff) << 24) + ((buf[position++] & 0xff) << 16) + ((buf[position++] & 0xff) << 8) +
			(buf[position++] & 0xff);
	}

	private long readLong()
	{
		return ((buf[position++] & 0xffL) << 56) + ((buf[position++] & 0xffL) << 48) + ((buf[position++] & 0xffL) << 40) +
			((buf[position++] & 0xffL) << 32) + ((buf[position++] & 0xffL) << 24) + ((buf[position++] & 0xffL) << 16) +
			((buf[position++] & 0xffL) << 8) + (buf[position++] & 0xffL);
	}

	private void skip(int count)
	{
		position += count;
	}

	private String readString(int length)
	{
		String str = new String(buf, position, length);
		position += length;
		return str;
	}
}
