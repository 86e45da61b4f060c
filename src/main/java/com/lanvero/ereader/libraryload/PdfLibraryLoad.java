/*
 * Loads the native reader library, with a static flag so that repeat calls skip loading.
 */
package com.lanvero.ereader.libraryload;

public class PdfLibraryLoad
{
	private static boolean PDFLOAD = false;

	public static void load()
	{
		
		if (!PDFLOAD)
		{
			System.loadLibrary("kingroutereader");
			PDFLOAD = true;
		}
	}
}
