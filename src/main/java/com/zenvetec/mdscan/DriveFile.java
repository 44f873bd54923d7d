package com.zenvetec.mdscan;

/** The fields of a Google Drive file that the app keeps: id, name and web link. */
public class DriveFile {
    private String id;
    private String name;
    private String webViewLink;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWebViewLink() {
        return webViewLink;
    }

    public void setWebViewLink(String webViewLink) {
        this.webViewLink = webViewLink;
    }
}
