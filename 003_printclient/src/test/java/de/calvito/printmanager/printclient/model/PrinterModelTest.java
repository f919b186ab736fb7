/*
 * Checks PrinterModel against a live CUPS. A PDF sent to the cups-pdf queue must come out
 * complete, and the job's CUPS control file must record three copies. A child JVM running main
 * must list no printers when CUPS can't be reached. Printing an FO attachment with no printer
 * selected, or to an unknown printer, must throw a PrintClientException that names the type or the
 * printer. The print test polls the file system, so its limits are time-outs rather than
 * callbacks.
 */
package de.calvito.printmanager.printclient.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calvito.printmanager.printclient.FileType;
import de.calvito.printmanager.printclient.PrintClientException;
import de.calvito.printmanager.printclient.ResponseAttachment;
import de.calvito.printmanager.printclient.viewerprinter.PrinterFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * Needs CUPS with the PDF printer "PDF" of cups-pdf, as .ci/run sets it up.
 */
class PrinterModelTest {

	/**
	 * Returns the copies value from a job's CUPS control file, named c plus the job number padded
	 * to five digits (job 42 gives c00042). It waits up to 50 × 200 ms = 10 s for the file; if the
	 * file still doesn't exist, readAllBytes throws.
	 */
	static int copiesOfJob(int job) throws Exception {
		File file = new File(String.format("/var/spool/cups/c%05d", job));
		for (int i = 0; i < 50 && !file.exists(); i++) {
			Thread.sleep(200);
		}
		byte[] control = Files.readAllBytes(file.toPath());
		// ISO-8859-1 maps each byte to one char, so the index found in text is also the byte
		// offset into control.
		String text = new String(control, "ISO-8859-1");
		int i = text.indexOf("copies") + "copies".length();
		// Skips the two bytes after the name and reads the next four as a big-endian int,
		// ByteBuffer's default order.
		return ByteBuffer.wrap(control, i + 2, 4).getInt();
	}

	@Test
	void printsPdfOnCupsPrinterWithCopies() throws Exception {
		PrinterModel model = new PrinterModel();
		model.setPrinterFactory(new PrinterFactory());
		assertTrue(model.getAvailablePrinters().contains("PDF"), model.getAvailablePrinters().toString());
		model.setSelectedPrinter("PDF");
		model.setCount(3);
		String name = "printertest" + System.nanoTime();
		model.print(new ResponseAttachment(name + ".pdf", FileType.PDF,
				Files.readAllBytes(Paths.get("/usr/share/cups/data/default-testpage.pdf"))));

		File out = null;
		String pdf = "";
		// Polls for up to 100 × 200 ms = 20 s until the trimmed content ends with %%EOF, because
		// the file can exist before cups-pdf has finished writing it.
		for (int i = 0; i < 100 && !pdf.trim().endsWith("%%EOF"); i++) {
			Thread.sleep(200);
			File[] files = new File(System.getProperty("user.home"), "PDF").listFiles((d, n) -> n.startsWith(name));
			if (files != null && files.length > 0) {
				out = files[0];
				pdf = new String(Files.readAllBytes(out.toPath()), "ISO-8859-1");
			}
		}
		assertTrue(pdf.startsWith("%PDF") && pdf.trim().endsWith("%%EOF"), "no PDF from cups-pdf");
		// Takes the digits between "-job_" and ".pdf": printertest123-job_42.pdf gives 42. A name
		// without that pattern stays unchanged, and parseInt then throws.
		int job = Integer.parseInt(out.getName().replaceAll(".*-job_(\\d+)\\.pdf", "$1"));
		assertEquals(3, copiesOfJob(job));
	}

	public static void main(String[] args) {
		System.out.print(new PrinterModel().getAvailablePrinters());
	}

	@Test
	void listsPrintersWhereNoneIsTheDefault() throws Exception {
		// Runs main in a new JVM with the same java and class path, because CUPS_SERVER can be set
		// only in the environment of a process being started.
		ProcessBuilder java = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), PrinterModelTest.class.getName());
		// no CUPS to ask, so there is no default printer
		java.environment().put("CUPS_SERVER", "127.0.0.1:1");
		// With stderr merged, any warning from the child also breaks the exact "[]" match. Reading
		// all output before waitFor keeps the child from blocking on a full pipe.
		java.redirectErrorStream(true);
		Process p = java.start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		assertEquals("[]", out);
	}

	@Test
	void refusesTypeWithoutPrinterAndUnknownPrinter() {
		PrinterModel model = new PrinterModel();
		model.setPrinterFactory(new PrinterFactory());
		assertTrue(assertThrows(PrintClientException.class,
				() -> model.print(new ResponseAttachment("a.fo", FileType.FO, new byte[1]))).getMessage().contains("FO"));
		model.setSelectedPrinter("NoSuchPrinter");
		assertTrue(assertThrows(PrintClientException.class,
				() -> model.print(new ResponseAttachment("a.pdf", FileType.PDF, new byte[1]))).getMessage().contains("NoSuchPrinter"));
	}
}
