/*
 * Wraps an output stream so that each line written through it starts with the current date and
 * time, in the default locale format, followed by a tab.
 */
package com.elmeto.autosender;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

public class SMTPLogFormatterStream extends FilterOutputStream
{
	private boolean atEndOfLine = true; // begin with true to output date/time at beginning of first line
	
	public SMTPLogFormatterStream(OutputStream os)
	{
		super(os);
	}

	@Override
	public void write(int b) throws IOException 
	{
		switch(b)
		{
			case ('\r'):
			case ('\n'):
				// CR and LF both count as line ends, and the stamp is written only before the next
				// other byte, so a blank line gets no stamp.
				atEndOfLine = true;
				break;
			default:
				if (atEndOfLine)
				{
					atEndOfLine = false;
					PrintWriter pw = new PrintWriter(this.out);
					pw.print(DateFormat.getDateTimeInstance().format(new Date()) + "\t");
					pw.flush();
				}
		}
		out.write(b);
	}
}
