/*
 * Applies the text field appearances first. Only when the document has an AcroForm with fields
 * does it then create a folder if the form has none, and save. Without a form or fields, nothing
 * is created or saved.
 */
package tasks;

import form.AcroFormField;

import action.ActionContext;

import pdf.annot.CreateFolderTask;
import pdf.annot.SaveTask;
import pdf.annot.TextFieldAppearance;

public class JpegPostProcessTask extends BaseTask
{
    public JpegPostProcessTask(ActionContext settings)
    {
        super(settings);
    }
    
    public void apply()
    {
        TextFieldAppearance textfields = new TextFieldAppearance(settings);
        textfields.apply();
        
        AcroFormField acroForm = settings.getDocument().getAcroForm(null);
        if (acroForm != null)
            if (acroForm.hasFields()) // Check if Fields are present
            {
                if (acroForm.getFolders().isEmpty())
                {
                    CreateFolderTask folder = new CreateFolderTask(settings);
                    folder.create();
                }
                
                SaveTask save = new SaveTask(settings);
                save.apply();
            }
    }
}
