/*
 * Static helpers with no shared state: name and extension parsing built on File.getName, folder
 * scans that keep regular files with a given extension and pick the newest by modification time,
 * JPEG decoding and encoding, a MediaStore thumbnail lookup by file path, mapping a document tree
 * uri to a file system path, and copying bytes into a DocumentFile. Every extension check goes
 * through getExtension and ignores letter case.
 */
package com.garretra.middletier.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * File names, folders, raw resources and JPEG helpers shared by the screens and services.
 */
public class FileUtils {

    /**
     * Presence is tested by asking for the package info with no flags; only NameNotFoundException
     * means absent, and other exceptions propagate.
     */
    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The whole raw resource as text, newlines kept; "" if it cannot be read.
     */
    public static String readRawResource(Context context, int rawResId) {
        InputStream in = context.getResources().openRawResource(rawResId);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            // Bytes are decoded as UTF-8 only after the whole resource is buffered, so a
            // multi-byte character split across two 4096-byte reads still decodes correctly.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The last path segment with its extension.
     */
    public static String getFileName(String path) {
        // Keeps the text after the last separator, so "/a/b/clip.mp4" gives "clip.mp4".
        return new File(path).getName();
    }

    /**
     * The extension without the dot, or "" when the name has none.
     */
    public static String getExtension(String path) {
        String name = getFileName(path);
        // lastIndexOf picks the final dot: "clip.tar.gz" gives "gz", ".hidden" gives "hidden" and
        // "name." gives "".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static String getNameWithoutExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        // Mirror of getExtension: "clip.tar.gz" gives "clip.tar" and ".hidden" gives "".
        return dot < 0 ? name : name.substring(0, dot);
    }

    public static String getFileNameWithoutExtension(String path) {
        return getNameWithoutExtension(path);
    }

    public static boolean hasExtension(String path, String extension) {
        // Case-insensitive, so "Trip.MP4" matches "mp4"; pass the extension without its dot, since
        // a name with no dot matches only "".
        return getExtension(path).equalsIgnoreCase(extension);
    }

    public static boolean isJpegFile(String path) {
        return hasExtension(path, "jpg") || hasExtension(path, "jpeg");
    }

    public static File createDirectory(String path) {
        File dir = new File(path);
        // mkdirs also creates missing parent folders; the File is returned whether or not creation
        // succeeded.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The newest file (by last modified) in dir with the given extension, or null.
     */
    public static File findLatestFile(File dir, String extension) {
        // listFiles returns null when dir is not a readable directory, and then the result is
        // null, as for a folder with no matching file.
        File[] files = dir.listFiles();
        File latest = null;
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && hasExtension(file.getName(), extension)
                        && (latest == null || file.lastModified() > latest.lastModified())) {
                    latest = file;
                }
            }
        }
        return latest;
    }

    public static File findLatestJpegFile(File dir) {
        // Same newest-wins scan, over listJpegFiles, so both .jpg and .jpeg count in any letter
        // case.
        File[] files = listJpegFiles(dir);
        File latest = null;
        if (files != null) {
            for (File file : files) {
                if (latest == null || file.lastModified() > latest.lastModified()) {
                    latest = file;
                }
            }
        }
        return latest;
    }

    public static File[] listJpegFiles(File dir) {
        File[] files = dir.listFiles();
        // null, not an empty array, reports an unreadable directory, as listFiles does; an empty
        // array means a readable folder with no JPEGs.
        if (files == null) {
            return null;
        }
        java.util.List<File> jpegFiles = new java.util.ArrayList<File>();
        for (File file : files) {
            if (file.isFile() && isJpegFile(file.getName())) {
                jpegFiles.add(file);
            }
        }
        return jpegFiles.toArray(new File[jpegFiles.size()]);
    }

    public static void sortByName(File[] files) {
        if (files == null) {
            return;
        }
        // Case-insensitive order, so "b.jpg" sorts before "C.jpg"; names equal apart from case
        // keep their input order, because Arrays.sort on objects is stable.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
    }

    public static Bitmap loadBitmap(String path) {
        // BitmapFactory.decodeFile returns null for a missing or undecodable file, and
        // saveBitmapAsJpeg answers such a null with false.
        return BitmapFactory.decodeFile(path);
    }

    public static boolean saveBitmapAsJpeg(String path, Bitmap bitmap, int quality) {
        if (bitmap == null) {
            return false;
        }
        try {
            FileOutputStream out = new FileOutputStream(path);
            // quality is the JPEG quality from 0 to 100 that Bitmap.compress expects.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The MediaStore mini thumbnail of an image, or null when the image is not in MediaStore.
     */
    public static Bitmap getImageThumbnail(ContentResolver resolver, String imagePath) {
        // The DATA column must equal the given path exactly, so the path has to be written as
        // MediaStore stored it; only _ID is fetched.
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
                new String[]{imagePath}, null);
        if (cursor == null) {
            return null;
        }
        try {
            // An empty cursor means the image is not indexed; the finally block closes the cursor
            // on every return path.
            if (!cursor.moveToFirst()) {
                return null;
            }
            return MediaStore.Images.Thumbnails.getThumbnail(resolver, cursor.getLong(0),
                    MediaStore.Images.Thumbnails.MINI_KIND, null);
        } finally {
            cursor.close();
        }
    }

    /**
     * The file system path of a document tree uri: "primary:Movies" is the external storage
     * folder Movies, any other volume is under /storage.
     */
    public static String getTreePath(Uri treeUri, Context context) {
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        // Tree document ids have the form volume:relative, and the limit of 2 keeps later colons
        // in the relative part: "primary:Movies/Trip" gives the external storage path plus
        // "/Movies/Trip", and "ABCD-1234:DCIM" gives "/storage/ABCD-1234/DCIM".
        String[] parts = documentId.split(":", 2);
        String relative = parts.length > 1 ? parts[1] : "";
        String root = "primary".equalsIgnoreCase(parts[0])
                ? Environment.getExternalStorageDirectory().getAbsolutePath()
                : "/storage/" + parts[0];
        // An id with no colon, or nothing after it, yields the volume root without a trailing
        // slash.
        return relative.length() == 0 ? root : root + "/" + relative;
    }

    public static void copyFileToUri(File source, DocumentFile destination, ContentResolver resolver) throws IOException {
        InputStream in = new FileInputStream(source);
        OutputStream out = resolver.openOutputStream(destination.getUri());
        try {
            // Copies in 64 KiB chunks; the finally block closes both streams even when a read or
            // write fails, and the IOException still reaches the caller.
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
