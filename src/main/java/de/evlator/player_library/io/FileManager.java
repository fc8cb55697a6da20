/*
 * Manages a scratch directory for the player library and offers static file helpers for creating,
 * reading, writing, copying, moving and deleting files. prepareInstance should run first: it picks
 * a "tmp" folder under the external cache dir, or under the internal cache if that fails, wipes
 * and recreates it, and writes a ".nomedia" file beside it. If getInstance runs first, the
 * singleton has no root, and getRoot later creates one in the system temp location. A shutdown
 * hook, finalize and destroy all call cleanup, which deletes the root. The temp-file methods and
 * the cache-path helpers all resolve paths against that root.
 */
package de.evlator.player_library.io;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;

import de.evlator.player_library.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

public final class FileManager {

    /**
     * Created once under the class lock by prepareInstance or getInstance. destroy sets it back to
     * null.
     */
    private static FileManager instance;
    /**
     * Null until prepared, and null again after cleanup. getRoot refills it on demand.
     */
    private File root;

    private FileManager() {
        // remove the temp directory when the process shuts down
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                // Deletes the scratch tree at process exit, so its contents never survive a
                // restart.
                FileManager.this.cleanup();
            }
        }));
    }

    /**
     * Does nothing if a singleton already exists, including one created by getInstance without a
     * root.
     */
    public static synchronized void prepareInstance(Context context) {
        if (instance == null) {
            // try external cache first
            boolean storageAvailable = false;
            try {
                // External cache is tried when it is mounted or not removable, and only if the
                // app's external cache dir is non-null.
                if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) && context.getExternalCacheDir() != null) {
                    storageAvailable = prepareInstance(context.getExternalCacheDir());
                }
            } catch (Throwable e) {
                Log.e(FileManager.class, e);
            }
            if (!storageAvailable) {
                // use internal cache as fallback
                try {
                    storageAvailable = prepareInstance(context.getCacheDir());
                } catch (Throwable e) {
                    Log.e(FileManager.class, e);
                }
            }

            if (!storageAvailable)
                throw new RuntimeException("failed to prepare root tmp directory");
            // Placed in the cache dir that holds the tmp folder, not inside tmp, so it survives
            // cleanup of the root.
            putContent(new File(instance.root.getParentFile(), ".nomedia"), "");
        }
    }

    @SuppressWarnings("null")
    private static synchronized boolean prepareInstance(File directory) {
        if (instance == null) {
            if (directory == null)
                return false;
            File root = new File(directory, "tmp");
            // Existing contents are removed first, so each process starts with an empty tmp
            // folder. A failed delete or mkdir makes the caller try the next location.
            if (root.exists() && !deleteRecursive(root)) {
                Log.w(FileManager.class, "failed to prepare root tmp directory");
                return false;
            } else if (!mkdir(root)) {
                Log.w(FileManager.class, "failed to prepare root tmp directory");
                return false;
            }
            instance = new FileManager();
            instance.root = root;
        }
        return true;
    }

    public static synchronized FileManager getInstance() {
        if (instance == null)
            instance = new FileManager();
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            instance.cleanup();
            instance = null;
        }
    }

    /**
     * Null gives false, and a missing path gives true. Deletion stops at the first child that
     * cannot be removed and returns false, which can leave the tree partly deleted.
     */
    public static boolean deleteRecursive(File directory) {
        if (directory == null)
            return false;
        if (!directory.exists())
            return true;
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!deleteRecursive(file))
                        return false;
                }
            }
        }
        return directory.delete();
    }

    /**
     * Before creating, it finds the highest missing ancestor. Example: /a exists and dir is
     * /a/b/c, so parent becomes /a/b. If mkdirs fails, that ancestor is deleted to undo any
     * partial creation.
     */
    public static boolean mkdir(File dir) {
        if (dir == null)
            return false;
        if (!dir.exists()) {
            File parent = dir;
            while (parent.getParentFile() != null && !parent.getParentFile().exists()) {
                parent = parent.getParentFile();
            }
            if (!dir.mkdirs()) {
                if (parent != null)
                    deleteRecursive(parent);
                return false;
            }
        }
        return true;
    }

    public static File createRandomDirectory(String prefix, String suffix, File parent) {
        if (!mkdir(parent)) {
            return null;
        }
        try {
            // createTempFile only provides a unique name. The placeholder file is deleted and a
            // directory is made at the same path, and null is returned if that fails.
            File file = File.createTempFile(prefix, suffix, parent);
            File dir = new File(file.getPath());
            file.delete();
            if (!dir.mkdir())
                dir = null;
            return dir;
        } catch (IOException e) {
            return null;
        }
    }

    public static File createRandomFile(String prefix, String suffix, File parent) {
        if (!mkdir(parent)) {
            return null;
        }
        try {
            // Uses the same approach as createRandomDirectory, but recreates the path as an empty
            // regular file.
            File file = File.createTempFile(prefix, suffix, parent);
            File newFile = new File(file.getPath());
            file.delete();
            if (!newFile.createNewFile())
                newFile = null;
            return newFile;
        } catch (IOException e) {
            return null;
        }
    }

    public static CharSequence getContent(File file) throws IOException {
        return getContent(file, Charset.defaultCharset());
    }

    public static CharSequence getContent(File file, Charset charset) throws IOException {
        final FileInputStream input = new FileInputStream(file);
        CharBuffer result;
        try {
            final FileChannel channel = input.getChannel();
            try {
                final long fileSize = channel.size();
                // The cast check rejects files of Integer.MAX_VALUE bytes or more, which a single
                // ByteBuffer cannot hold.
                if (fileSize != (int) fileSize)
                    throw new IOException("file is too large");
                final ByteBuffer bytes = ByteBuffer.allocateDirect((int) fileSize);
                int size = (int) fileSize;
                // Reads until the buffer is full or the channel reports end of stream. flip then
                // limits decoding to the bytes actually read.
                while (size > 0) {
                    int read = channel.read(bytes);
                    if (read < 0)
                        break;
                    size -= read;
                }
                ((Buffer) bytes).flip();
                result = charset.decode(bytes);
            } finally {
                channel.close();
            }
        } finally {
            input.close();
        }
        return result;
    }

    /**
     * Encodes with the platform default charset and overwrites any existing file. An IOException
     * is logged and reported as false.
     */
    public static boolean putContent(File file, String content) {
        if (!mkdir(file.getParentFile())) {
            return false;
        }
        try {
            FileOutputStream output = new FileOutputStream(file);
            output.write(content.getBytes());
            output.close();
        } catch (IOException e) {
            Log.e(FileManager.class, e);
            return false;
        }
        return true;
    }

    /**
     * A null target or a parent that cannot be created gives false before the stream is touched.
     */
    public static boolean putContent(File file, InputStream input) {
        if (file == null) {
            return false;
        } else if (!mkdir(file.getParentFile())) {
            return false;
        }
        try {
            FileOutputStream output = new FileOutputStream(file);
            try {
                StreamUtil.pump(input, output);
            } catch (Throwable e) {
                // remove the incomplete file
                try {
                    output.close();
                } catch (IOException closeError) {
                    file.delete();
                    throw closeError;
                }
                file.delete();
                throw e;
            }
            try {
                output.close();
            } catch (IOException e) {
                file.delete();
                throw e;
            }
        } catch (IOException e) {
            Log.e(FileManager.class, e);
            return false;
        }
        return true;
    }

    public static boolean copy(File source, File target) {
        if (!source.exists()) {
            return false;
        }
        if (!target.exists() && !mkdir(target.getParentFile())) {
            return false;
        }
        try {
            FileInputStream input = new FileInputStream(source);
            try {
                FileChannel from = input.getChannel();
                FileOutputStream output = new FileOutputStream(target);
                try {
                    FileChannel to = output.getChannel();
                    try {
                        // Copies the whole source in one transferTo call from offset zero.
                        from.transferTo(0, from.size(), to);
                    } catch (IOException e) {
                        Log.e(FileManager.class, e);
                        output.close();
                        output = null;
                        target.delete();
                        return false;
                    }
                } finally {
                    if (output != null) {
                        output.close();
                    }
                }
            } catch (IOException e) {
                Log.e(FileManager.class, e);
                return false;
            } finally {
                input.close();
            }
        } catch (IOException e) {
            Log.e(FileManager.class, e);
            return false;
        }
        return true;
    }

    @SuppressWarnings("unused")
    public static boolean move(File source, File target, boolean replaceExisting) {
        if (!source.exists()) {
            Log.d("FileManager", ".move(" + source + ", " + target + ") - source does not exist");
            return false;
        } else if (target.exists()) {
            if (replaceExisting) {
                if (!target.delete()) {
                    Log.d("FileManager", ".move(" + source + ", " + target + ") - couldn't remove old target");
                    return false;
                }
            } else {
                Log.d("FileManager", ".move(" + source + ", " + target + ") - target already exists");
                return false;
            }
        }
        if (!mkdir(target.getParentFile())) {
            Log.d("FileManager", ".move(" + source + ", " + target + ") - failed to create target parent directory");
            return false;
        }
        // A rename is tried first. If it fails, for example across file systems, the source is
        // copied and then deleted.
        if (source.renameTo(target)) {
            return true;
        }
        // Fallback: try to copy and delete original if succeeded
        if (copy(source, target)) {
            deleteRecursive(source);
            return true;
        } else {
            Log.d("FileManager", ".move(" + source + ", " + target + ") - move to copy fallback failed");
            return false;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        cleanup();
        super.finalize();
    }

    /**
     * Synchronized with getRoot and the temp-file methods, so a root cannot be deleted while a
     * temp file is being created in it. After cleanup, the next getRoot creates a new root.
     */
    public synchronized void cleanup() {
        if (root != null) {
            deleteRecursive(root);
            root = null;
        }
    }

    public synchronized File getRoot() {
        if (root == null) {
            // When there is no prepared root, a uniquely named directory is made in the default
            // temp location. The name ends in "_" plus the uptime in milliseconds. Returns null if
            // this fails.
            long elapsedRealtime = SystemClock.elapsedRealtime();
            try {
                File tmpRoot = File.createTempFile("tmp_", "_" + elapsedRealtime);
                if (!tmpRoot.delete() || !tmpRoot.mkdir()) {
                    throw new IOException("failed to prepare root tmp directory");
                }
                root = tmpRoot;
            } catch (IOException e) {
                Log.e(this, e);
            }
        }
        return root;
    }

    /**
     * return a create temp file
     *
     * @return File the temp file
     */
    public File createTempFile() {
        return createTempFile("tmp_", "");
    }

    /**
     * return a create temp file
     * @param prefix the filename prefix
     * @return File the temp file
     */
    public File createTempFile(String prefix) {
        return createTempFile(prefix, "");
    }

    /**
     * return a create temp file
     *
     * @param prefix the filename prefix
     * @param suffix the filename suffix
     * @return File the temp file
     */
    public synchronized File createTempFile(String prefix, String suffix) {
        File root = getRoot();
        // mkdir recreates the root if it was deleted from outside since getRoot last created it.
        if (root != null && mkdir(root)) {
            try {
                // Returns null when no root is available or the file cannot be created.
                return File.createTempFile(prefix, suffix, root);
            } catch (IOException e) {
                Log.e(this, e);
            }
        }
        return null;
    }

    /**
     * return a created temp directory
     *
     * @return File the temp directory
     */
    public File createTempDirectory() {
        return createTempDirectory("tmp_", "");
    }

    /**
     * return a created temp directory
     * @param prefix the directory name prefix
     * @return File the temp directory
     */
    public File createTempDirectory(String prefix) {
        return createTempDirectory(prefix, "");
    }

    /**
     * return a created temp directory
     *
     * @param prefix the directory name prefix
     * @param suffix the directory name suffix
     * @return File the temp directory
     */
    public synchronized File createTempDirectory(String prefix, String suffix) {
        File root = getRoot();
        if (root != null) {
            try {
                // A unique temp file name is taken under the root, and the file is swapped for a
                // directory of the same name. Null is returned on failure.
                File tmpDirectory = File.createTempFile(prefix, suffix, root);
                if (!tmpDirectory.delete() || !tmpDirectory.mkdir()) {
                    throw new IOException("failed to prepare root tmp directory");
                }
                return tmpDirectory;
            } catch (IOException e) {
                Log.e(FileManager.class, e);
            }
        }
        return null;
    }

    /**
     * will return a directory, where subtitle files should be stored
     * @param context the app context
     * @return the directory
     */
    public static File getSubtitleStorageDir(Context context) {
        // Only builds the path; the subtitle directory is not created. Callers must create it
        // before writing.
        return new File(getInstance().getRoot() + File.separator, "subtitle");
    }

    /**
     * will return a directory, where images should be cached
     * @param assetName the asset name
     * @return the directory
     */
    public static String getImageCacheRoot(String assetName) {
        // Returns a path string under root/poster_images for one asset. Nothing is created on
        // disk.
        return getInstance().getRoot() + File.separator + "poster_images" + File.separator + assetName;
    }

    public static String getImageCacheRoot() {
        return getInstance().getRoot() + File.separator + "poster_images";
    }

}
