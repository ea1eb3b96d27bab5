package ep.odyssey;

/**
 * Holds the PdfDocument of one screen. Callers lock on their own object around it.
 */
public class PdfDocumentController {
	private volatile PdfDocument mDocument;

	public void setDocument(PdfDocument document) {
		mDocument = document;
	}

	public PdfDocument getDocument() {
		return mDocument;
	}

	/**
	 * Frees the native document; getDocument returns null afterwards.
	 */
	public void release() {
		// The field is cleared before the release starts, so later getDocument calls return null.
		PdfDocument document = mDocument;
		mDocument = null;
		if (document != null) {
			document.requestRelease();
		}
	}
}
