/*
 * Imports an uploaded drawing file in one of several external formats and returns the converted
 * result. execute first collects every tagged field in whatever order they arrive, then dispatches
 * on the format code to VsdxReader, OdgReader or DrawioReader, each given this request as state
 * host and the effective user id. Old binary Visio files are first converted to their XML
 * counterparts and then imported with the old-format flag set.
 */
package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

public class SchemeImportRequest extends Request
{
	/**
	 * Format codes expected under tag 105; codes without a case below, and the codes 0 and 2 that
	 * have an empty case, leave the result null and produce an empty reply.
	 */
	public static final int IMPORT_FORMAT_AVES  = 0;
	public static final int IMPORT_FORMAT_VSDX  = 1;
	public static final int IMPORT_FORMAT_AVELIB = 2;
	public static final int IMPORT_FORMAT_VSSX  = 3;
	public static final int IMPORT_FORMAT_WMF   = 4;
	public static final int IMPORT_FORMAT_VSD   = 5;
	public static final int IMPORT_FORMAT_VSS   = 7;
	public static final int IMPORT_FORMAT_ODG   = 14;
	public static final int IMPORT_FORMAT_FODG  = 16;
	public static final int IMPORT_FORMAT_DRAWIO  = 23;

	public SchemeImportRequest(RequestHeader rq)
	{
		super(rq, RequestDuration.COMPLEX);
	}

	@Override
	public void execute() throws Throwable
	{
		TaggedReader reader = createRequestContentReader();
		byte[] content = null;
		int ext = 0;
		boolean importHiddenPaths = false;
		// Unknown tags are skipped; if a tag repeats, its last value wins, and a missing 105
		// leaves ext at 0, which gives an empty reply.
		while (reader.next()) {
			switch (reader.getCurrentTag()) {
			case 104:
				content = reader.getRaw();
				break;
			case 105:
				ext = reader.getInt();
				break;
			case 107:
				importHiddenPaths = reader.getBoolean();
				break;
			}
		}
		byte[]result = null;
		switch (ext) {
		case IMPORT_FORMAT_AVES      :
			break;
		case IMPORT_FORMAT_VSDX      :
		case IMPORT_FORMAT_VSD       :
			// For VSD the content is replaced by its VSDX conversion, so the shared code below
			// always imports VSDX bytes.
			if (ext == IMPORT_FORMAT_VSD) {
				VisioOldFormatsConverter vsdToVsdxConverter = new VisioOldFormatsConverter(this);
				content = vsdToVsdxConverter.convertOldVisioFormatToNew(content, VisioOldFormatsConverter.SaveFormat.VSDX);
			}
			VsdxReader converter = new VsdxReader();
			converter.setStateHost(this);
			converter.setUserId(rq.client.getEffectiveUserId());
			converter.setImportHiddenPaths(importHiddenPaths);
			if (ext == IMPORT_FORMAT_VSD)
				converter.setImportFromOldFormat();
			result = converter.importVsdx(content);
			break;
		case IMPORT_FORMAT_VSSX      :
		case IMPORT_FORMAT_VSS       :
			if (ext == IMPORT_FORMAT_VSS) {
				VisioOldFormatsConverter vssToVssxConverter = new VisioOldFormatsConverter(this);
				content = vssToVssxConverter.convertOldVisioFormatToNew(content, VisioOldFormatsConverter.SaveFormat.VSSX);
			}
			converter = new VsdxReader();
			converter.setStateHost(this);
			converter.setUserId(rq.client.getEffectiveUserId());
			converter.setImportHiddenPaths(importHiddenPaths);
			if (ext == IMPORT_FORMAT_VSS)
				converter.setImportFromOldFormat();
			// VSSX and VSS go through importVssx, the same path as VSDX and VSD but with the
			// stencil conversion target.
			result = converter.importVssx(content);
			break;
		case IMPORT_FORMAT_AVELIB    :
			break;
		case IMPORT_FORMAT_WMF       :
			converter = new VsdxReader();
			converter.setStateHost(this);
			converter.setUserId(rq.client.getEffectiveUserId());
			// WMF import does not pass the hidden-paths flag, so that setting has no effect for
			// this format.
			result = converter.importWmf(content);
			break;
		case IMPORT_FORMAT_ODG       :
		case IMPORT_FORMAT_FODG      :
			OdgReader odgReader = new OdgReader();
			odgReader.setStateHost(this);
			odgReader.setUserId(rq.client.getEffectiveUserId());
			// ODG and FODG share one reader; the boolean is true only for FODG.
			result = odgReader.importOdg(content, ext == IMPORT_FORMAT_FODG);
			break;
		case IMPORT_FORMAT_DRAWIO      :
			DrawioReader drawioReader = new DrawioReader();
			drawioReader.setStateHost(this);
			drawioReader.setUserId(rq.client.getEffectiveUserId());
			result = drawioReader.importDrawio(content);
			break;
		}
		if (result != null)
			sendResult(result);
		else
			sendResult();
	}
}
