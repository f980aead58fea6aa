/*
 * Uploads a video to Qiniu storage in resumable blocks, and appends each finished block to a
 * per-video file so that a later task for the same video id can skip blocks already sent. The
 * constructor sets the upload token and loads any recorded blocks. The overridden hooks supply the
 * token header and the mkblk and bput URLs, and they answer block lookups from the loaded list.
 * When all blocks succeed, the callback joins their contexts into an mkfile request and deletes
 * the block record. It then posts the returned hash and persistent id, with duration and cover, to
 * the app API, and reports any failure to the ShareManager.
 */
package com.ZaldaTo.share.task;

import android.os.Environment;
import android.text.TextUtils;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.HttpUtils;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.share.QnResult;
import com.ZaldaTo.share.ShareManager;
import com.google.gson.Gson;
import com.qiniu.auth.Authorizer;
import com.qiniu.conf.Conf;
import com.qiniu.resumableio.SliceUploadTask.Block;
import com.qiniu.rs.CallBack;
import com.qiniu.rs.CallRet;
import com.qiniu.rs.ChunkUploadCallRet;
import com.qiniu.rs.PutExtra;
import com.qiniu.rs.UploadCallRet;
import com.qiniu.utils.Http;
import com.qiniu.utils.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class QiNiuTask extends UploadTask {
    /**
     * Starts at Conf.UP_HOST and is read each time an mkblk URL is built; volatile, so reads see
     * the latest write from any thread.
     */
    private  volatile  String orginHost = Conf.UP_HOST;
    private Authorizer auth = null;
    private String mVideoId;
    private PutExtra extra;
    /**
     * Keyed by the video id, which also names its file on disk.
     */
    private   MyFileBlockRecord mBlockRecord;

    /**
     * Stays null when no record file exists or loading it failed.
     */
    private List<Block> hasUploadBlocks;

    public QiNiuTask(ShareManager shareManager, Video shareFile, String qiNiuToken) {
        super(shareManager, shareFile);
        auth = new Authorizer();
        auth.setUploadToken(qiNiuToken);
        mVideoId = shareFile.getVideoId();
        extra = new PutExtra();
        extra.params = new HashMap<String, String>();
        // buildMkfileUrl appends every params entry whose key starts with "x:" to the mkfile URL,
        // so this pair is sent with the finished file.
        extra.params.put("x:a", "bb");
        mBlockRecord = new MyFileBlockRecord(mVideoId);
        // Instance field initializers run before the constructor body, so callback is already
        // built when it is registered here.
        setCallback(callback);
        // Resume from blocks recorded by an earlier, interrupted upload
        List<Block>  blks = mBlockRecord.load();
        if(blks!=null){
            String print = "blks.size(): " + blks.size() + " ==> ";
            for (Block blk : blks) {
                print += blk.getIdx() + ", ";
            }
            print += "\r\n";
            LogUtils.d("startUpload pre =" + print);
            hasUploadBlocks = blks;
        }
  }

    @Override
    protected Block getFromUploadedBlocks(int idx) {
        // With nothing loaded, every index gives null. Otherwise a linear scan returns the first
        // recorded block with that index, so a block recorded twice resolves to its earlier line.
        if (hasUploadBlocks == null) {
            return null;
        }
        for (Block block : hasUploadBlocks) {
            if (idx == block.getIdx()) {
                return block;
            }
        }
        return null;
    }
    @Override
    protected Map<String, String> getHeader() {
        Map<String,String> headers = new HashMap<String,String>();
        headers.put("Authorization", "UpToken " + auth.getUploadToken());
        return headers;
    }

    @Override
    protected String getMkblkUrl(long blockSize) {
        // A host H and blockSize 4194304 give "H/mkblk/4194304"; a null host becomes the text
        // "null" through String.valueOf.
        StringBuilder url = new StringBuilder(String.valueOf(orginHost));
        url.append("/mkblk/" + blockSize);
        return url.toString();
    }

    @Override
    protected String getBlkUrl(ChunkUploadCallRet ret) {
        StringBuilder url = null;
        // The next chunk goes to the host from the previous reply, at its context and offset, e.g.
        // "H/bput/CTX/262144"; a null reply yields a null URL.
        if (ret != null) {
            url = new StringBuilder(String.valueOf(ret.getHost()));
            url.append("/bput/" + ret.getCtx() + "/" + ret.getOffset());
            return url.toString();
        }
        return null;
    }



    /**
     * onSuccess forwards to the base callback only after mkfile and the API save both succeed, and
     * onBlockSuccess records each block before passing it on.
     */
    protected   final CallBack callback = new SimpleCallback() {

        @Override
        public void onSuccess(UploadCallRet ret) {
            // When this returns false, onAllBlocksSuccess has already reported the failure to the
            // ShareManager, so no success is forwarded.
            if (onAllBlocksSuccess(ret)) {
                super.onSuccess(ret);
            }
        }

        @Override
        public void onProcess(long current, long total) {
            super.onProcess(current, total);
        }

        @Override
        public void onBlockSuccess(Block block) {
            if (mBlockRecord != null) {
                // Recording happens before the base notification, so a block that completed stays
                // resumable even if the task stops right after.
                mBlockRecord.serialize(block);
            }
            super.onBlockSuccess(block);
        }

        @Override
        public void onFailure(CallRet ret) {
            super.onFailure(ret);
        }


        private CallRet mkfile() {
            // Uses the blocks held by the base task in order; the last block's host receives
            // mkfile, with Conf.CHUNK_TRY_TIMES+1 retries allowed.
            List<Block> blocks = mExistsBlocks;
            String ctxList = mkCtx(blocks);
            int lastBlkIdx = blocks.size() - 1;
            Block lastBlk = blocks.get(lastBlkIdx);
            return mkfile(ctxList, lastBlk.getHost(), Conf.CHUNK_TRY_TIMES+1);
        }

        private String mkCtx(List<Block> blocks) {
            StringBuffer ctxList = new StringBuffer();
            for (Block block : blocks) {
                // Each context gets a leading comma, and substring(1) drops the first one:
                // contexts a and b build ",a,b" and return "a,b".
                ctxList.append(",");
                ctxList.append(block.getCtx());
            }
            return ctxList.substring(1);
        }

        // Retries on 5xx (except 579), on 400 and on exceptions while retries remain
        private CallRet mkfile(String ctxList, String host, int retry) {
            try {
                HttpPost request = Util.newPost(buildMkfileUrl(host));
                setHeaders(request);
                request.setEntity(new StringEntity(ctxList));
                HttpResponse res = Http.getHttpClient().execute(request);
                CallRet ret = Util.handleResult(res);
                int statusCode = ret.getStatusCode();
                // Trace: 579 returns at once; 503 with retry 2 calls again with 1; 400 also
                // retries while retry is above zero; 200 is returned. At retry 0 a 5xx is returned
                // as is, and an exception is wrapped in RuntimeException.
                if (statusCode == 579 || statusCode / 100 != 5 || retry <= 0) {
                    if (statusCode == 400 && retry > 0) {
                        return mkfile(ctxList, host, retry - 1);
                    }
                    return ret;
                } else {
                    return mkfile(ctxList, host, retry - 1);
                }
            } catch (Exception e) {
                if (retry > 0)
                    return mkfile(ctxList, host, retry - 1);
                throw new RuntimeException(e);
            }
        }


        private String buildMkfileUrl(String host) {
            // Path segments come in order: file size, then the key as URL-safe Base64 of the video
            // id, then mimeType only if non-blank, then each "x:" param, e.g.
            // "H/mkfile/1000/key/<id64>/x:a/<value64>".
            StringBuilder url = new StringBuilder(host + "/mkfile/" + mFileSize);

            if (mVideoId != null) {
                url.append("/key/");
                url.append(Util.urlsafeBase64(mVideoId));
            }

            if (extra.mimeType != null && extra.mimeType.trim().length() != 0) {
                url.append("/mimeType/");
                url.append(Util.urlsafeBase64(extra.mimeType));
            }

            if (extra.params != null) {
                for (Entry<String, String> p : extra.params.entrySet()) {
                    if (p.getKey().startsWith("x:")) {
                        url.append("/").append(p.getKey()).append("/");
                        url.append(Util.urlsafeBase64(p.getValue()));
                    }
                }
            }
            return url.toString();
        }

        protected boolean onAllBlocksSuccess(UploadCallRet ret) {
            LogUtils.d("devuser", "qiniu__notifySuccess");
            CallRet result = mkfile();
            LogUtils.d("mkfile ret = " + (result == null ? null : result.toString()));
            // Status 614 is accepted here as well as an OK result. The block record is removed
            // before the response is parsed, so a later task for this id starts with no recorded
            // blocks.
            if (result == null || result.isOk() || result.getStatusCode() == 614) {
                if (mBlockRecord != null) {
                    mBlockRecord.remove();
                }
                QnResult qRet = new Gson().fromJson(result.getResponse(), QnResult.class);
                boolean success = saveVideoData(mShareFile,qRet);
                if (!success) {
                    // Passes 0 as the code because no HTTP status is available for a failed save.
                    mShareManager.onUploadFailed(mVideoId, 0, "saveVideoData failed");
                }else {
                    return true;
                }
            } else {
                mShareManager.onUploadFailed(mVideoId, 0, result.toString());
            }
            return false;
        }

        protected boolean saveVideoData(Video video,QnResult qnResult) {
            // Duration is read from the local video file; the thumbnail falls back to one produced
            // from that file when the video has no icon path.
            String videoUrl = mShareFile.getVideoUrl();
            String duration = AndroidUtils.getMediaDuration(videoUrl);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("md5key", mVideoId);
            params.put("hash", qnResult.getHash());
            params.put("key", mVideoId);
            params.put("persistentId", qnResult.getPersistentId());
            params.put("duration", duration);
            // Sent as the fixed value "1".
            params.put("qiniu_swich", String.valueOf(1));
            HttpPost postReq = new HttpPost(Constants.API_HOST + "/v2_video/save_video_data?ysx_api_version=2.0");
            String thumbUrl = mShareFile.getVideoIconUrl();
            if (TextUtils.isEmpty(thumbUrl)) {
                thumbUrl = AndroidUtils.getVideoThumbnail(videoUrl);
            }
            File thumb = null;
            // Without a thumbnail only the text params are added; otherwise the file goes along as
            // the "cover" part.
            if (TextUtils.isEmpty(thumbUrl)) {
                HttpUtils.addParams(RecPlay.context, postReq, params);
            } else {
                thumb = new File(thumbUrl);
                HttpUtils.addParams(RecPlay.context, postReq, params, thumb, "cover");

            }
            boolean success = false;
            try {
                // Allows up to 10 attempts for the API call.
                success = executeSaveVideoData(postReq, thumb, 10);
            }finally {
                if (thumb != null && thumb.exists()) {
                    thumb.delete();
                }
            }
            return success;
        }

        private boolean executeSaveVideoData(HttpPost postReq, File thumb,int retryTime) {
            // retryTime counts the attempts left: starting at 10 gives attempts at 10 down to 1,
            // and reaching 0 returns false. Each attempt first sleeps 100 ms, and an interrupt
            // during that sleep is ignored.
            if (retryTime <= 0) {
                return false;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
            try {
                HttpResponse resp = HttpUtils.getHttpClient().execute(postReq);
                // Reading the reply hands the connection back to the shared pool.
                EntityUtils.consumeQuietly(resp.getEntity());
                int statusCode = resp.getStatusLine().getStatusCode();
                LogUtils.d("statusCode = " + statusCode);
                if (statusCode == HttpStatus.SC_OK) {
                    return true;
                }
                // A non-200 status uses up one attempt, and the same request object is sent again.
                retryTime--;
                return executeSaveVideoData(postReq, thumb, retryTime);
            } catch (UnsupportedEncodingException e) {
                LogUtils.e(LogUtils.getStackTraceString(e));
                return executeSaveVideoData(postReq, thumb, retryTime - 1);
            } catch (ClientProtocolException e) {
                LogUtils.e(LogUtils.getStackTraceString(e));
                return executeSaveVideoData(postReq, thumb, retryTime - 1);
            } catch (IOException e) {
                LogUtils.e(LogUtils.getStackTraceString(e));
                return executeSaveVideoData(postReq, thumb, retryTime - 1);
            }catch (Exception e) {
                LogUtils.e(LogUtils.getStackTraceString(e));
                return executeSaveVideoData(postReq, thumb, retryTime - 1);
            }
        }

    };


    // Stores uploaded blocks as CSV lines (idx,ctx,length,host), one file per video
    static class MyFileBlockRecord {
        /**
         * Points first at the cache directory and then, after initDir, at the per-id record file
         * inside it.
         */
        private File file;
        private static String separator = ",";
        private String id;

        public MyFileBlockRecord(String id) {
            this.id = id;
            initDir();
        }

        private void initDir() {
            // The cache folder sits under external storage and is created with mkdirs when absent.
            File qiniuExtFile = new File(Environment.getExternalStorageDirectory().getPath() + "/youshixiu/");
            this.file = new File(qiniuExtFile, "._qn_upload_cache");
            if (!file.exists()) {
                this.file.mkdirs();
            }
            this.file = new File(file, id);
        }

        private void initFile() {
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        public List<Block> load() {
            // A missing file returns null rather than an empty list. A read error also returns
            // null, so the constructor treats both as nothing recorded.
            if (!file.exists()) {
                return null;
            }
            List<Block> blocks = new ArrayList<Block>();
            FileReader r = null;
            BufferedReader br = null;
            try {
                r = new FileReader(file);
                br = new BufferedReader(r);
                String line = null;
                while ((line = br.readLine()) != null) {
                    Block b = fromCsv(line);
                    // serialize writes a newline before each entry, so the file starts with a
                    // blank line. That line, like any malformed one, makes fromCsv return null and
                    // is skipped.
                    if (b != null) {
                        blocks.add(b);
                    }
                    LogUtils.d("File Load", line);
                }
            } catch (Exception e) {
                e.printStackTrace();
                blocks = null;
            } finally {
                try {
                    // Each close sits in its own try, so a reader left null by a failed open is
                    // skipped without masking the result.
                    br.close();
                } catch (Exception e1) {
                }
                try {
                    r.close();
                } catch (Exception e1) {
                }
            }
            return blocks;
        }

        public void serialize(Block block) {
            initFile();
            BufferedWriter writer = null;
            String line = toCsv(block);
            try {
                // Opens in append mode; each call adds a line break and then one
                // "idx,ctx,length,host" entry.
                writer = new BufferedWriter(new FileWriter(file, true));
                writer.newLine();
                writer.write(line);
                LogUtils.d("File Write", line);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    writer.close();
                } catch (Exception e1) {
                }
            }
        }

        public void remove() {
            // Deletes only a regular file, so a missing record is a no-op.
            if (file != null && file.isFile()) {
                file.delete();
            }
        }

        private Block fromCsv(String line) {
            String[] fields = line.split(separator);
            // "3,CTX,4194304,H" parses to Block(3, "CTX", 4194304, "H"). Fewer than four fields,
            // or a bad number, gives null.
            if (fields.length >= 4) {
                try {
                    int idx = Integer.parseInt(fields[0]);
                    String ctx = fields[1];
                    long length = Long.parseLong(fields[2]);
                    String host = fields[3];
                    return new Block(idx, ctx, length, host);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        private String toCsv(Block b) {
            StringBuilder line = new StringBuilder();
            line.append(b.getIdx());
            line.append(separator);
            line.append(b.getCtx());
            line.append(separator);
            line.append(b.getLength());
            line.append(separator);
            line.append(b.getHost());
            return line.toString();
        }
    }

}
