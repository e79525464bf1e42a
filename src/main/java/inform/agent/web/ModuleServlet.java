/*
 * Serves JavaScript and CSS modules from the class path, and answers 304 when the client's copy is
 * not older than the agent build. A dotted module name maps to a resource path, and any "/static"
 * segment is read from "/WEB-ROOT" instead. CSS is copied as is. JavaScript is wrapped in a
 * function that supplies a define shim, which inserts the module name into anonymous definitions
 * and rejects a different name. Files starting with a UTF-8 byte order mark are transcoded to the
 * ANSI charset the responses declare.
 */
package inform.agent.web;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.AgentJARVersion;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ModuleServlet extends AsmoServlet {

	@Override
		protected void execute(
				HttpServletRequest req,
				HttpServletResponse resp
				) throws Throwable
		{
			resp.setHeader( "Cache-Control", "no-cache" );
			resp.addDateHeader( "Last-Modified", AgentJARVersion.BUILD_DATE );

			// The extra second allows for date headers having whole-second precision; an absent
			// header reads as -1, which gives 999.
			long ims = req.getDateHeader( "If-Modified-Since" ) + 1000;
			if( AgentJARVersion.BUILD_DATE <= ims ) {
				resp.setStatus( HttpServletResponse.SC_NOT_MODIFIED );
				return;
			}

			String path = req.getPathInfo();
			if( path == null ) {
				resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
				return;
			}

			boolean css = path.startsWith("/css!");

			String name;
			// Examples: "/css!app.main" gives name app.main and path "/app/main.css"; "/app.main"
			// gives "/app/main.js".
			if( css ) {
				name = path.substring( 5 );
				path = "/" + name.replace( '.', '/' ) + ".css";
			} else {
				name = path.substring( 1 );
				path = path.replace( '.', '/' ) + ".js";
			}

			path = path.replace( "/static", "/WEB-ROOT" );

			String mime = req.getServletContext().getMimeType( path );
			if( mime != null )
				resp.setHeader( "Content-Type", mime + "; charset=windows-1251");

			InputStream in = ModuleServlet.class.getResourceAsStream( path );
			if( in == null ) {
				resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
				return;
			}

			try {
				OutputStream out = resp.getOutputStream();
				if( css ) {
					transfer( in, out );
					return;
				}

				// The module text runs with define bound to the shim written after it, and
				// define.amd is set on that shim before the body runs.
				out.write( "(function(define){define.amd={};\t".getBytes( TaggedWriter.ANSI ) );
				transfer( in, out );
				out.write( ("\n})(function(){"
						+ "\n\tvar name = " + JSON.toString(name) + ";"
						+ "\n\tvar args = Array.prototype.slice.call( arguments );"
						+ "\n\tif ( (typeof args[0]) !== \"string\" )"
						+ "\n\t\targs.unshift( name );"
						+ "\n\telse if ( args[0] !== name )"
						+ "\n\t\tthrow \"module name mismatch\";"
						+ "\n\tdefine.apply( null, args );"
						+ "\n});").getBytes( TaggedWriter.ANSI ) );
			}
			finally
			{
				in.close();
			}
		}

	private void transfer( InputStream from, OutputStream to ) throws IOException {
		int b = from.read();
		if( b == -1 )
			return;

		// UTF-8 byte order mark: skip the rest of it and transcode to ANSI
		if( b == (int)'\u00ef' ) {
			// Only the first byte is checked; the next two bytes are skipped without being read.
			from.skip(2);
			transferTranscoded( from, to );
			return;
		}

		to.write(b);
		byte[] buff = new byte[4096];
		int l;
		while( (l=from.read(buff)) >= 0 ) {
			to.write( buff, 0, l );
		}
	}

	private static void transferTranscoded( InputStream from, OutputStream to ) throws IOException {
		OutputStreamWriter writer = null;
		InputStreamReader reader = new InputStreamReader( from, TaggedWriter.UTF8 );
		try
		{
			// The wrapper keeps writer.close() from closing the response stream, so the encoder's
			// buffer is flushed and the closing code can still be written after transcoding.
			writer = new OutputStreamWriter( new NonClosableOutputStream( to ), TaggedWriter.ANSI );
			char[] buff = new char[4096];
			int l;
			while( (l=reader.read(buff)) >= 0 ) {
				writer.write( buff, 0, l );
			}
		}
		finally
		{
			reader.close();
			if( writer != null )
				writer.close();
		}
	}


	private static class NonClosableOutputStream extends FilterOutputStream
	{
		NonClosableOutputStream( OutputStream out ) {
			super( out );
		}

		public @Override void close() { }
	}

}
