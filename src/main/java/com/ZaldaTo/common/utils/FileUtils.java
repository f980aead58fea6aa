/*
 * Static helpers for local files: serializing one object to a file and back, copying raw
 * resources, assets or classpath resources into the app's private files folder, sorting file
 * lists, creating folders, unpacking and building zip archives, and keeping one error-log text
 * file per day in a fixed folder. The three copy routines treat an existing non-empty target as
 * already done, so they can be called on every start. objectToFile relies on makeDirs, which
 * relies on getFolderName, to create the parent folder first. writeErrorFile, checkErrorFiles and
 * filterErrorFiles all work on names built from a date plus ERROR_FILE_ENDS inside ERR_PATH.
 */
package com.ZaldaTo.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ZaldaTo.common.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils {
    private static final String TAG = "FileUtils";
    /**
     * Shared by writeErrorFile, checkErrorFiles and filterErrorFiles, so changing it moves all
     * three together; it ends in a separator because file names are appended to it directly.
     */
    public static final String ERR_PATH = "/sdcard/youshixiu/.error/";
    public static final String YOUSHIXIU_PATH = "/sdcard/youshixiu/";
    /**
     * filterErrorFiles rebuilds exact file names from the date plus this suffix, so the writer and
     * the filter must use the same suffix and date format.
     */
    private static final String ERROR_FILE_ENDS = "_error.txt";
    public static final String ZIP_FILE_ENDS = "_error.zip";

    /**
     * Any exception, such as an invalid or null pattern, yields "" instead of propagating; the
     * default locale and time zone apply.
     */
    public static String getTimeFileName(long timemills, String pattern) {
        try {
            return new SimpleDateFormat(pattern).format(new Date(timemills));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns true only after writeObject and flush succeed; any existing file is replaced. obj
     * must be Serializable, otherwise writeObject throws NotSerializableException, an IOException,
     * and false comes back.
     */
    public static boolean objectToFile(String filePath, Object obj) {
        // A path with no folder part fails here, e.g. "data.bin" or "/data.bin" both give an empty
        // folder name from getFolderName.
        if (!makeDirs(filePath)) {
            LogUtils.d(TAG, "filePath is invalid. [" + filePath + "]");
            return false;
        }
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = new FileOutputStream(filePath);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(obj);
            oos.flush();
            return true;
        } catch (FileNotFoundException e) {
            LogUtils.e(TAG, "objectToFile " + e.getMessage());
        } catch (StreamCorruptedException e) {
            LogUtils.e(TAG, "objectToFile " + e.getMessage());
        } catch (IOException e) {
            LogUtils.e(TAG, "objectToFile " + e.getMessage());
        } finally {
            try {
                if (null != fos) {
                    fos.close();
                }
                if (null != oos) {
                    oos.close();
                }
            } catch (IOException ioe) {
                LogUtils.e(TAG, "objectToFile " + ioe.getMessage());
            }
        }
        return false;
    }

    /**
     * Returns null when the file is missing or any read or class lookup fails, so a stored null
     * and a failure look the same to the caller, who must cast the result.
     */
    public static Object fileToObject(String filePath) {
        Object obj = null;
        File file = new File(filePath);
        if (!file.exists()) {
            LogUtils.e(TAG, "!file.exists()");
            return null;
        }
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            obj = ois.readObject();
        } catch (FileNotFoundException e) {
            LogUtils.e(TAG, "fileToObject FileNotFoundException " + e.getMessage());
        } catch (StreamCorruptedException e) {
            LogUtils.e(TAG, "fileToObject StreamCorruptedException" + e.getMessage());
        } catch (IOException e) {
            LogUtils.e(TAG, "fileToObject IOException" + e.getMessage());
        } catch (ClassNotFoundException e) {
            LogUtils.e(TAG, "fileToObject ClassNotFoundException" + e.getMessage());
        } finally {
            try {
                if (null != fis) {
                    fis.close();
                }
                if (null != ois) {
                    ois.close();
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "fileToObject close stream IOException" + e.getMessage());
            }
        }
        return obj;
    }

    /**
     * 文件夹在前，其余按修改时间降序排列
     */
    public static List<File> sortFileByTime(List<File> files) {
        // Sorts the given list in place and returns that same list, so the argument is changed
        // even if the return value is ignored.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                int result = 0;
                if (file1.isDirectory() && file2.isFile()) {
                    result = -1;
                } else if (file1.isFile() && file2.isDirectory()) {
                    result = 1;
                } else {
                    // Same-kind entries compare their timestamps as decimal strings, newer first:
                    // with file1 at 1600000000000 and file2 at 1700000000000 the result is
                    // positive, so file1 is placed after file2.
                    result = String.valueOf(file2.lastModified()).compareTo(String.valueOf(file1.lastModified()));
                }
                return result;
            }
        });
        return files;
    }

    /**
     * The target is the name generateDstFile builds inside the private files folder.
     */
    public static boolean moveRawFile(Context context, String filename, int resId) {
        String destPath = generateDstFile(context, filename).getAbsolutePath();
        return moveRawFile(context, filename, destPath, resId);
    }

    /**
     * Copies resource resId to destFile in 1 KB chunks; filepath only appears in log messages. An
     * existing non-empty target returns true without reading the resource, so an older copy is
     * never refreshed, while a zero-length leftover is overwritten.
     */
    public static boolean moveRawFile(Context context, String filepath, String destFile, int resId) {
        boolean result = false;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            File destfile = new File(destFile);
            if (destfile.exists() && destfile.length() > 0) {
                LogUtils.d(TAG, filepath + " already exist.");
                return true;
            }
            // The target is opened before the resource; an unknown resId throws the unchecked
            // Resources.NotFoundException, which these catch blocks do not handle, and the
            // just-created empty file stays behind for the next call to overwrite.
            out = new FileOutputStream(destfile);
            in = context.getResources().openRawResource(resId);
            byte[] buffer = new byte[1024];
            int readcount = 0;
            // read returns -1 only at end of stream and may return fewer than 1024 bytes, so
            // exactly readcount bytes are written each time.
            while ((readcount = in.read(buffer, 0, 1024)) != -1) {
                out.write(buffer, 0, readcount);
                out.flush();
            }
            result = true;
        } catch (FileNotFoundException e) {
            LogUtils.e(TAG, " move " + filepath + " failed. " + e.getMessage());
        } catch (IOException e) {
            LogUtils.e(TAG, " move " + filepath + " failed. " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Same naming rule as moveRawFile: the target comes from generateDstFile, so both overloads
     * land in the same place for the same name.
     */
    public static boolean moveAssetsFile(Context context, String filepath) {
        String destPath = generateDstFile(context, filepath).getAbsolutePath();
        return moveAssetsFile(context, filepath, destPath);
    }

    public static boolean moveAssetsFile(Context context, String filepath, String destFile) {
        boolean result = false;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            File destfile = new File(destFile);
            if (destfile.exists() && destfile.length() > 0) {
                LogUtils.d(TAG, filepath + " already exist.");
                return true;
            }
            // The empty target exists before the asset is opened; a missing asset makes open throw
            // an IOException, false is returned, and the zero-length file remains, which the
            // length check lets the next call overwrite.
            out = new FileOutputStream(destfile);
            in = context.getAssets().open(filepath);
            byte[] buffer = new byte[1024];
            int readcount = 0;
            while ((readcount = in.read(buffer, 0, 1024)) != -1) {
                out.write(buffer, 0, readcount);
                out.flush();
            }
            result = true;
        } catch (FileNotFoundException e) {
            LogUtils.e(TAG, " move " + filepath + " failed. " + e.getMessage());
        } catch (IOException e) {
            LogUtils.e(TAG, " move " + filepath + " failed. " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Copies a classpath resource found under "/resource/" through the Constants class into the
     * private files folder. The source is looked up before the target is created, so a missing
     * resource leaves no empty file behind.
     */
    public static boolean moveFileFormResource(Context context, String filepath) {
        boolean result = false;
        FileOutputStream out = null;
        InputStream in = null;
        try {
            File destfile = generateDstFile(context, filepath);
            if (destfile.exists() && destfile.length() > 0) {
                LogUtils.d(TAG, filepath + " already exist.");
                return true;
            }
            in = Constants.class.getResourceAsStream("/resource/" + filepath);
            // getResourceAsStream reports a missing resource by returning null rather than
            // throwing.
            if (in == null) {
                LogUtils.e(TAG, " move " + filepath + " failed.[file not found]");
                return false;
            }
            out = new FileOutputStream(destfile);
            byte[] buffer = new byte[1024];
            int readcount = 0;
            while ((readcount = in.read(buffer, 0, 1024)) != -1) {
                out.write(buffer, 0, readcount);
                out.flush();
            }
            result = true;
        } catch (FileNotFoundException e) {
            LogUtils.e(TAG, " move " + filepath + " failed. " + e.getMessage());
        } catch (IOException e) {
            LogUtils.e(TAG, " move " + filepath + " failed. " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * A name ending in ".properties" is kept as is; any other name gets the fixed prefix shown, so
     * "config.properties" stays unchanged while "lib.dat" gets the prefix in front. Files copied
     * by the different copy methods with the same name therefore share one target.
     */
    private static File generateDstFile(Context context, String filename) {
        File destfile = null;
        if (filename.endsWith(".properties")) {
            destfile = new File(context.getFilesDir(), filename);
        } else {
            destfile = new File(context.getFilesDir(), "V1.0.21_1522_1119_" + filename);
        }
        return destfile;
    }

    /**
     * 获取文件夹
     * 
     * @param path 文件路径
     * @return 文件夹名称
     */
    public static String getFolderName(String path) {
        // Null or "" comes back unchanged; otherwise everything before the last separator is
        // returned, e.g. "/sdcard/a/b.txt" gives "/sdcard/a", "/sdcard/a/" gives "/sdcard/a", and
        // "b.txt" gives "".
        if (TextUtils.isEmpty(path))
            return path;

        int index = path.lastIndexOf(File.separator);
        if (index != -1)
            return (path.substring(0, index));
        else
            return "";
    }

    /**
     * 保存路径
     * 
     * @param filePath 文件路径
     * @return 创建是否成功
     */
    public static boolean makeDirs(String filePath) {
        // filePath is treated as a file, so only its parent folders are created; a file directly
        // under the root such as "/x" has an empty folder part and fails.
        String folderName = getFolderName(filePath);
        if (TextUtils.isEmpty(folderName)) {
            return false;
        }

        File folder = new File(folderName);
        // When the parent exists but is a plain file, mkdirs returns false and so does this
        // method.
        return (folder.exists() && folder.isDirectory()) ? true : folder.mkdirs();
    }

    public static boolean makeFolders(String filePath) {
        return makeDirs(filePath);
    }

    /**
     * 保存路径
     * 
     * @param filePath 文件路径
     * @return 创建是否成功
     */
    public static boolean createDir(String filePath) {
        // Unlike makeDirs, the whole path is the folder to create; false when creation fails or a
        // plain file already has that name.
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        File folder = new File(filePath);
        if (!folder.exists()) {
            if (folder.mkdirs()) {
                return true;
            }
        } else {
            if (folder.isDirectory()) {
                return true;
            }
        }

        return false;
    }

    /**
     * 解压zip文件
     * 
     * @param zipPath
     * @throws IOException 拷贝的时候抛出io异常，所以这里需要throw 异常
     */
    public static void unZipFile(String zipPath, String destDirPath) throws IOException {
        ZipFile zipFile = null;
        BufferedInputStream bis = null;
        try {
            // Entries are extracted in stored order; an IOException from any entry propagates,
            // leaving the entries already written in place.
            zipFile = new ZipFile(zipPath);
            Enumeration en = zipFile.entries();
            while (en.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) en.nextElement();
                // Closing the ZipFile in the finally block also closes the entry streams it handed
                // out.
                bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                unZipEntry(destDirPath, bis, zipEntry);
            }
        } finally {
            try {
                // If the ZipFile constructor threw, zipFile is still null here and the resulting
                // exception is swallowed by this catch, so the original IOException still reaches
                // the caller.
                zipFile.close();
            } catch (Exception e) {
            }

            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 解压zip文件
     * 
     * @param inputStream
     * @throws IOException 拷贝的时候抛出io异常，所以这里需要throw 异常
     */
    public static void unZipFile(InputStream inputStream, String destDirPath) throws IOException {
        // available() is not used to spot an empty stream, since a stream may report 0 and still
        // hold data; an empty stream simply has no entries.
        if (inputStream == null) {
            return;
        }
        ZipInputStream zipFile = null;
        BufferedInputStream bis = null;
        try {
            zipFile = new ZipInputStream(inputStream);
            // getNextEntry positions the stream at the start of that entry's data, and reads then
            // return -1 at the entry's end, so the wrapper reads exactly one entry.
            for (ZipEntry zipEntry = null; (zipEntry = zipFile.getNextEntry()) != null;) {
                // The wrapper is not closed per entry, because closing it would close the zip
                // stream and end the loop.
                bis = new BufferedInputStream(zipFile);
                unZipEntry(destDirPath, bis, zipEntry);
            }
        } finally {
            try {
                if (zipFile != null) {
                    // Closing the ZipInputStream also closes the caller's inputStream.
                    zipFile.close();
                }
            } catch (Exception e) {
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 解压缩
     * 
     * @param destDirPath 目标路径
     * @param bis 输入流
     * @param zipEntry
     * @throws IOException
     */
    private static void unZipEntry(String destDirPath, BufferedInputStream bis, ZipEntry zipEntry)
            throws IOException {

        String szName = zipEntry.getName();
        // Zip entry names use "/" as separator, so the path is joined with "/" as well.
        String path = destDirPath + "/" + szName;
        // 跳过解压后会落在目标目录之外的条目（如名称中含 "../"）
        String destCanonical = new File(destDirPath).getCanonicalPath();
        String entryCanonical = new File(path).getCanonicalPath();
        // Canonical paths resolve ".." and symbolic links: with destDirPath "/data/out", the entry
        // "../x" resolves to "/data/x", which neither equals "/data/out" nor starts with
        // "/data/out/", so it is skipped; "a/b.txt" resolves to "/data/out/a/b.txt" and passes.
        if (!entryCanonical.equals(destCanonical)
                && !entryCanonical.startsWith(destCanonical + File.separator)) {
            LogUtils.d("skip zip entry outside target dir - " + szName);
            return;
        }
        // Directory entries are the ones whose names end in "/".
        if (zipEntry.isDirectory()) {
            LogUtils.d("正在创建解压目录 - " + szName);
            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdirs();
            }
        } else {
            LogUtils.d("正在创建解压文件 - " + szName);
            // The parent is everything before the last "/", e.g. "/data/out/a/b.txt" gives
            // "/data/out/a"; it is created here because an archive may list a file before its
            // folder or omit folder entries.
            String folderPath = path.substring(0, path.lastIndexOf("/"));
            File folder = new File(folderPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }

            BufferedOutputStream bos = null;
            try {
                // Any existing file of that name is overwritten; bis must already be positioned at
                // this entry's data by the caller.
                bos = new BufferedOutputStream(new FileOutputStream(destDirPath + "/" + szName));
                byte data[] = new byte[1024];
                int len = bis.read(data);
                while (len != -1) {
                    bos.write(data, 0, len);
                    bos.flush();
                    len = bis.read(data);
                }
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * 写错误日志文件
     * 
     * @throws NullPointerException
     */
    public static void writeErrorFile(StringBuffer sb) throws NullPointerException {
        // TextUtils.isEmpty takes any CharSequence, so both null and a zero-length buffer throw
        // before any folder is created.
        if (TextUtils.isEmpty(sb)) {
            throw new NullPointerException("NullPointerException");
        }
        FileWriter fw = null;

        // One file per day: every call on the same day appends to the same name, which
        // filterErrorFiles later matches exactly.
        String date = DateUtil.getDateFormat(System.currentTimeMillis(), DateUtil.YMD_FORMAT);
        String errFileName = date + ERROR_FILE_ENDS;
        File fdir = new File(ERR_PATH);
        if (!fdir.exists()) {
            fdir.mkdirs();
        }
        File errFile = new File(ERR_PATH + errFileName);

        try {
            // true opens in append mode; each record is the text, then a DEF_FORMAT timestamp,
            // then three newlines as separator.
            fw = new FileWriter(errFile, true);
            fw.write(sb.toString());
            date = DateUtil.getDateFormat(System.currentTimeMillis(), DateUtil.DEF_FORMAT);
            fw.write(date + "\n" + "\n" + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 判断是否有错误日志文件,有则返回true,否则返回false
     */
    public static boolean checkErrorFiles() {
        File fdir = new File(ERR_PATH);
        if (!fdir.exists()) {
            return false;
        }
        File[] files = fdir.listFiles();
        // listFiles returns null when the path is not a folder or cannot be read.
        if (files == null || files.length == 0) {
            return false;
        }
        for (File f : files) {
            // Only plain files ending in the suffix count; any other file in the folder is
            // ignored.
            if (f.isFile() && f.getAbsolutePath().endsWith(ERROR_FILE_ENDS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 压缩文件
     * 
     * @param zipFilePath zip文件路径
     * @param srcFile 要压缩文件
     * @return zip文件
     */
    public static File zipFile(final String zipFilePath, File srcFile) {
        // Builds the archive at zipFilePath and returns a File for that path whether or not
        // writing succeeded, so the result alone says nothing about success.
        System.out.println("压缩中...");
        ZipOutputStream outputStream = null;
        BufferedOutputStream bos = null;
        try {
            outputStream = new ZipOutputStream(new FileOutputStream(zipFilePath));
            bos = new BufferedOutputStream(outputStream);
            zip(outputStream, srcFile, srcFile.isDirectory() ? "" : srcFile.getName(), bos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Closing bos flushes remaining bytes into outputStream and closes it, which finishes
            // the archive; the second close then has nothing left to do.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return new File(zipFilePath);
    }

    /**
     * 
     * @param outputStream ZipOutputStream
     * @param srcFile 待压缩文件
     * @param strPath
     * @param bos BufferedOutputStream
     */
    public static void zip(ZipOutputStream outputStream, File srcFile, String strPath,
            BufferedOutputStream bos) {
        try {
            if (srcFile.isDirectory()) {
                File[] fileArray = srcFile.listFiles();
                if (fileArray.length == 0) { // 需要为空文件夹创建一个ZipEntry，不然空文件夹不能在生成的压缩文件里创建对应的文件夹
                    outputStream.putNextEntry(new ZipEntry(strPath + "/"));
                }
                for (int i = 0; i < fileArray.length; i++) {
                    // The top call passes "" for a folder, so every entry name starts with "/"; a
                    // single file is stored under its own name. A folder
                    // holding "a.txt" and an empty "logs" folder gives the entries "/a.txt" and
                    // "/logs/".
                    zip(outputStream, fileArray[i], strPath + "/" + fileArray[i].getName(), bos);
                }
            } else {// 文件
                // No explicit closeEntry is needed: the next putNextEntry, or the final close,
                // finishes the current entry.
                outputStream.putNextEntry(new ZipEntry(strPath));
                System.out.println(strPath);

                FileInputStream fileInputStream = new FileInputStream(srcFile);
                BufferedInputStream bis = new BufferedInputStream(fileInputStream);
                int size = 1024;
                byte[] buf = new byte[size];
                int c = 0;
                while ((c = bis.read(buf)) > 0) {
                    bos.write(buf, 0, c);
                }
                // This flush is required because entry data goes through the shared buffer; bytes
                // still held in bos would otherwise be written after the next putNextEntry and
                // land in the wrong entry.
                bos.flush();
                bis.close();
                fileInputStream.close();
            }
        } catch (IOException e) {
            // Each recursive call catches its own IOException, so an unreadable file stops only
            // that file and its siblings are still zipped.
            e.printStackTrace();
        }
    }

    /**
     * 过滤掉n天以前的错误日志文件
     * 
     * @param days 排除某一天之前的文件
     */
    public static void filterErrorFiles(int days) throws IllegalArgumentException {
        // Only 0 to 10 is accepted; 0 keeps just today's file.
        if (days < 0 || days > 10) {
            throw new IllegalArgumentException();
        }

        List<String> fileList = new ArrayList<String>();
        String date;
        // Builds the names to keep from today back to days days ago, one 86400000 ms step per day,
        // e.g. days = 2 gives three names: today, yesterday and the day before.
        for (int i = 0; i <= days; i++) {
            date = DateUtil.getDateFormat(System.currentTimeMillis() - i * 86400000L, DateUtil.YMD_FORMAT);
            fileList.add(date + ERROR_FILE_ENDS);
        }

        File dir = new File(ERR_PATH);
        File[] files = dir.listFiles();
        // No error folder yet means nothing to filter.
        if (files == null) {
            return;
        }
        int len = fileList.size();
        boolean shouldDelete;
        // Any entry whose name is not in the keep list is deleted, not only error logs, so other
        // files placed in this folder are removed as well.
        for (int j = 0; j < files.length; j++) { // 遍历日志目录下的所有错误日志文件名
            shouldDelete = true;
            for (int k = 0; k < len; k++) {
                if (files[j].getName().equals(fileList.get(k))) { // 如果是需要保留的
                    shouldDelete = false;
                    break;
                }
            }
            if (shouldDelete) {
                files[j].delete();
            }
        }

    }

    public static void removeFile(String folderStr) {
        // Null or empty input is ignored instead of resolving to a relative path.
        if (TextUtils.isEmpty(folderStr)) {
            return;
        }

        File folder = new File(folderStr);
        if (folder.exists()) {
            File[] files = folder.listFiles();
            // Only direct children are removed. File.delete leaves a non-empty subfolder in place,
            // and the folder itself then stays as well. A plain file has no children and is
            // simply deleted.
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            folder.delete();
        }
    }
}
