/*
 * Checks FileUtils on file types and stored downloads. The four document types map to the PDF MIME
 * type. Deleting a team's attachments removes the stored copy of each listed file under its stored
 * name and leaves unlisted files. The deletion test creates real empty files in the team's
 * download directory so their presence can be checked afterwards.
 */
package ols.microsoft.com.shiftr.ratings;

import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

import microsoft.com.shiftr.model.SharedFile;
import ols.microsoft.com.shiftr.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Office documents are viewed as the PDF the server makes of them, so they are stored, typed and
 * deleted under that PDF's name; other kinds keep their own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileUtilsTest {

    /**
     * Builds a SharedFile with only the name and type set, the two fields these tests use.
     */
    private static SharedFile file(String name, String fileType) {
        SharedFile file = new SharedFile();
        file.setName(name);
        file.setFileType(fileType);
        return file;
    }

    @Test
    public void officeDocumentsAndPdfsAreTypedAsPdfAndMediaByKind() {
        // The type name is passed as the assertion message so a failure names its type.
        for (String fileType : new String[]{"Word", "Excel", "Powerpoint", "Pdf"}) {
            assertEquals(fileType, "application/pdf", FileUtils.getMimeType(fileType));
        }
        assertEquals("video/*", FileUtils.getMimeType("Video"));
        assertEquals("audio/*", FileUtils.getMimeType("Audio"));
    }

    @Test
    public void deletingDownloadsRemovesTheTeamsStoredCopiesOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The team's directory comes from the app's download-directory format filled with the
        // external storage directory, the short app name and the team id.
        File team = new File(app.getString(R.string.file_download_directory,
                Environment.getExternalStorageDirectory(), app.getString(R.string.app_name_short), "TEAM_bakery"));
        // mkdirs returns true only when it created the directory, so the test starts from a
        // directory that did not exist before.
        assertTrue(team.mkdirs());
        File menu = new File(team, "menu.pdf");
        File logo = new File(team, "logo.png");
        File checklist = new File(team, "checklist.pdf");
        for (File stored : new File[]{menu, logo, checklist}) {
            assertTrue(stored.createNewFile());
        }

        // menu.docx of type Word is removed as menu.pdf, logo.png keeps its name, and
        // checklist.pdf, which is not listed, must survive.
        FileUtils.deleteAttachments(app, "TEAM_bakery", Arrays.asList(file("menu.docx", "Word"), file("logo.png", "Image")));

        assertFalse(menu.exists());
        assertFalse(logo.exists());
        assertTrue(checklist.exists());
    }
}
