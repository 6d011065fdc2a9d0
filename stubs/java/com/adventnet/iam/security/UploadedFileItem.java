// Stand-in for the vendor security framework: one uploaded file of a multipart request, saved to
// a temporary file. The mvc dispatcher builds these and passes them as the request attribute
// MULTIPART_FORM_REQUEST.
package com.adventnet.iam.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UploadedFileItem {

    private final String fieldName;
    private final String fileName;
    private final File uploadedFile;

    public UploadedFileItem(String fieldName, String fileName, File uploadedFile) {
        this.fieldName = fieldName;
        this.fileName = fileName;
        this.uploadedFile = uploadedFile;
    }

    /** The form field the file came in. */
    public String getFieldName() {
        return fieldName;
    }

    /** The name the client gave the file. */
    public String getFileName() {
        return fileName;
    }

    /** The saved temporary file. */
    public File getUploadedFile() {
        return uploadedFile;
    }

    public DiskFileItem getDiskFileItem() {
        return new DiskFileItem();
    }

    /** Access to the saved content. */
    public class DiskFileItem {

        public InputStream getInputStream() throws IOException {
            return new FileInputStream(uploadedFile);
        }

        public String getName() {
            return fileName;
        }

        public long getSize() {
            return uploadedFile.length();
        }
    }
}
