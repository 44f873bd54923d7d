package pdf.annot;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

/**
 * Base class for handlers that work on a document.
 */
public abstract class BaseDocumentHandler
{
    protected BaseDocumentHandler(PDDocument document)
    {
        this.document = document;
    }

    /**
     * The constructor sets this field. It is not final, so subclasses may replace it.
     */
    protected PDDocument document;	
}
