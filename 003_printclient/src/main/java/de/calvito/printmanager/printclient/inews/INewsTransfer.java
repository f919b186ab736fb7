package de.calvito.printmanager.printclient.inews;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TransferData;

	public class INewsTransfer extends ByteArrayTransfer
	{
		/**
		 * Both clipboard formats are registered once, when the class loads, and the same IDs are
		 * returned for every transfer.
		 */
		static final String[] TYPENAMES = { "Avstar.CF.CmdBar.Location",
				"CF_AVSTARSTORIES" };
		static final int[] TYPEIDS = { registerType(TYPENAMES[0]),
				registerType(TYPENAMES[1]) };

		/**
		 * There is one shared instance; callers get it through getInstance() because the
		 * constructor is private.
		 */
		private static INewsTransfer _instance = new INewsTransfer();

		private INewsTransfer()
		{
		}

		public static INewsTransfer getInstance()
		{
			return _instance;
		}

		@Override
		public void javaToNative(Object object, TransferData transferData)
		{
			// DND.error throws, so the cast below only runs for Strings.
			if (!validate(object))
				DND.error(DND.ERROR_INVALID_DATA);
			String xml = (String) object;
			// One byte per character and a terminator byte, the layout getAsString reads.
			byte[] buffer = (xml + "\0").getBytes(StandardCharsets.ISO_8859_1);
			super.javaToNative(buffer, transferData);
		}

		@Override
		public Object nativeToJava(TransferData transferData)
		{
			if (!isSupportedType(transferData))
				return null;
			byte[] buffer = (byte[]) super.nativeToJava(transferData);
			if (buffer == null)
				return null;
			return getAsString(buffer);
		}
		
		/**
		 * Konvertiert die Daten als ISO-8859-1 oder, falls das zweite Byte 0 ist,
		 * als UTF-16LE in einen String.
		 */
		String getAsString(byte[] data) {
			// The native data is taken to end in a terminator, so the last byte, or the last two
			// for UTF-16LE, is dropped. For example, "AB" in UTF-16LE is 41 00 42 00 00 00; the
			// second byte is zero, so bytes 0..3 are decoded again as "AB".
			String xml = null;
			try {
				if(data.length>1)
					xml = new String(data, 0, data.length-1, "ISO-8859-1");
				else
					xml = "";
			} catch (UnsupportedEncodingException e) {
			}
			if (data.length > 1 && data[1] == 0) {
				try {
					if(data.length>2)
						xml = new String(data, 0, data.length-2, "UTF-16LE");
					else
						xml = "";
				} catch (UnsupportedEncodingException e) {
				}
			}
			return xml;
		}

		@Override
		protected String[] getTypeNames()
		{

			return TYPENAMES;
		}

		@Override
		protected int[] getTypeIds()
		{
			return TYPEIDS;
		}

		@Override
		protected boolean validate(Object object)
		{
			return object instanceof String;

		}
	}
