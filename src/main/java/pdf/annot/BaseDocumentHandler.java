package pdf.annot;

import o5.e_2;

/**
 * Base class for handlers that work on a document.
 */
public abstract class BaseDocumentHandler
{
    protected BaseDocumentHandler(e_2 document)
    {
        this.document = document;
    }

    /**
     * The constructor sets this field. It is not final, so subclasses may replace it.
     */
    protected e_2 document;	
}
