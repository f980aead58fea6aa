/*
 * Uploads a recorded video to the API host in chunks, then registers it with a second request. The
 * constructor turns already-uploaded indices into placeholder blocks, and getFromUploadedBlocks
 * reports those back. buildHttpEntity wraps each chunk and an encrypted JSON parameter set in a
 * multipart body, which is posted to getBlkUrl. validateCrc32 accepts a chunk when the decrypted
 * reply parses to a successful Result. After the upload, notifyServerSuccess posts the video id,
 * duration and a cover image, logging any failure instead of rethrowing it.
 */
package com.ZaldaTo.share.task;

import android.text.TextUtils;

import com.ZaldaTo.common.AES;
import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.HttpUtils;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.Result;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.share.ShareManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.qiniu.conf.Conf;
import com.qiniu.resumableio.SliceUploadTask;
import com.qiniu.rs.ChunkUploadCallRet;
import com.qiniu.rs.UploadCallRet;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

public class YoushixiuTask extends UploadTask {

	/**
	 * Video id, sent as md5key when the finished upload is registered.
	 */
	private String key;
	/**
	 * Placeholder blocks for chunk indices already on the server; stays null, not empty, when the
	 * constructor gets no indices.
	 */
	private List<SliceUploadTask.Block> hasUploadBlocks;

	public YoushixiuTask(ShareManager manager, Video video,
			List<Integer> uploadedIdxs) {
		super(manager, video);
		key = video.getVideoId();
		// The share file's video URL is used as a local path; the file's length later sets the
		// chunk count.
		String videoUrl = mShareFile.getVideoUrl();

		mVideoFile = new File(videoUrl);
		if (uploadedIdxs != null && !uploadedIdxs.isEmpty()) {
			hasUploadBlocks = new ArrayList<SliceUploadTask.Block>();
			for (int uploadedIdx : uploadedIdxs) {
				hasUploadBlocks.add(new SliceUploadTask.Block(uploadedIdx,
						null, 0, null));
			}
		}
		mBlockSize = mChunkSize;
	}

	@Override
	protected SliceUploadTask.Block getFromUploadedBlocks(int blockIdx) {
		// Linear search over the placeholders; a block returned here carries only its index, with
		// null data and zero size.
		if(hasUploadBlocks==null){
			return null;
		}
		for(SliceUploadTask.Block block : hasUploadBlocks){
			if(blockIdx==block.getIdx()){
				return block;
			}
		}
		return null;
	}

	@Override
	protected boolean validateCrc32(final ChunkUploadCallRet callRet, long crc) {
		
		// 只根据应答判断是否成功，不校验crc
		if (callRet.isOk()){
			
			Gson gson = new Gson();
			
			String strData = null;
			try {
				// The reply body is decrypted before parsing, and an empty result counts as a
				// failed chunk.
				strData = HttpUtils.DecString(callRet.getResponse());
				if (TextUtils.isEmpty(strData)) {
					return false;
				}
				Result result = gson.fromJson(strData, Result.class);

				return result.isSuccess();

			} catch (JsonSyntaxException e) {

				// A reply that is not valid JSON is logged and treated as a failed chunk.
				LogUtils.w(LogUtils.getStackTraceString(e));

				return false;
			}
		}else{
			// Reached only when isOk() is false, so this branch always returns false.
			return callRet.isOk();
		}
		
		

	}
	
	@Override
	protected String getMkblkUrl(long blockSize) {
		return null;
	}
	
	@Override
	protected String getBlkUrl(final ChunkUploadCallRet callRet) {
		
		// The same upload endpoint is used for every chunk; callRet is not consulted.
		return new StringBuilder().append(Constants.API_HOST)
				.append("/v2_video/upload_to_location?ysx_api_version=2.0")
				.toString();
	}

	@Override
	protected HttpEntity buildHttpEntity(int blockIdx, byte[] chunk)
			throws IOException {
				String videoName = mShareFile.getVideoNewName();
			if (TextUtils.isEmpty(videoName)) {

				videoName = mShareFile.getVideoName();
			}
			MultipartEntity entity = new MultipartEntity();

			// Parameters are gathered in one map, serialized to JSON and encrypted into a single
			// form field rather than sent as separate parts.
			HashMap<String, String> params = new HashMap<String, String>();
			long videoLength= mVideoFile.length();
			 
			params.put("md5key", mShareFile.getVideoId());
			
			//带视频数据时需传chunks和chunk
			if (blockIdx >= 0) {
					// Total chunk count is a ceiling division: a length of 10 with a chunk size of
					// 4 gives (10 + 4 - 1) / 4 = 3, so a short last chunk is still counted.
					params.put("chunks",String.valueOf((videoLength + Conf.CHUNK_SIZE - 1)/Conf.CHUNK_SIZE));
					params.put("chunk", String.valueOf(blockIdx));
					
				}
				// Shared request parameters for the app context go into the same map, so they are
				// encrypted along with md5key and the chunk fields.
				HttpUtils.addParams(RecPlay.context, params);
				// HTML escaping is off so characters such as = and & stay literal in the JSON that
				// gets encrypted.
				Gson gson = new GsonBuilder()
				.disableHtmlEscaping()
				.setPrettyPrinting()
				.create();
				

				
				String data = AES.encrypt("AES_KEY_PLACEHOLDER",	gson.toJson(params));
				StringBody strBody = new StringBody(data, Charset.forName("UTF-8"));
				
				entity.addPart("encrypt", strBody);

			// A negative index or a null chunk yields a body holding only the encrypted
			// parameters.
			if (blockIdx >= 0 && chunk != null) {
				ByteArrayBody fileBody = new ByteArrayBody(chunk, "file");
				entity.addPart("file", fileBody);
			}

			

			return entity;
	}

	@Override
	protected void notifyServerSuccess(final UploadCallRet result) {

		try{
				String videoPath = mShareFile.getVideoUrl();
				// Duration is read from the local file at the video URL.
				String duration = AndroidUtils.getMediaDuration(videoPath);
				final String statisticsUrl = new StringBuilder()
						.append(Constants.API_HOST)
						.append("/v2_video/save_video_data?ysx_api_version=2.0")
						.toString();
				HttpResponse response = null;

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("md5key", key);
				params.put("duration", duration);
				params.put("qiniu_swich", String.valueOf(0));

				HttpPost httpPost = new HttpPost(statisticsUrl);
				String cover = mShareFile.getVideoIconUrl();
				// The cover falls back to a thumbnail made from the video; if both are empty the
				// request is sent without a cover part.
				if(TextUtils.isEmpty(cover)){
					cover = AndroidUtils.getVideoThumbnail(videoPath);
				}
				if (TextUtils.isEmpty(cover)) {
					HttpUtils.addParams(RecPlay.context, httpPost, params);
				} else {
					HttpUtils.addParams(RecPlay.context, httpPost, params, new File(cover),
							"cover");
				}
				response = HttpUtils.getHttpClient().execute(httpPost);
				// Reading the reply hands the connection back to the shared pool.
				EntityUtils.consumeQuietly(response.getEntity());
				StatusLine status = response.getStatusLine();
				// The status code is only logged; a non-success status neither raises nor retries.
				LogUtils.d(" statusCode = " + status.getStatusCode());
			

		} catch (UnsupportedEncodingException e) {

			// Any Exception is logged and swallowed in these handlers, so a failed registration is
			// not reported to the caller.
			LogUtils.e(LogUtils.getStackTraceString(e));
		} catch (ClientProtocolException e) {

			LogUtils.e(LogUtils.getStackTraceString(e));
		} catch (IOException e) {

			LogUtils.e(LogUtils.getStackTraceString(e));
		} catch (Exception e) {
			LogUtils.e(LogUtils.getStackTraceString(e));

		}
	
	}
	
	/**
	 * Local video file built in the constructor; its length drives the chunks value in each upload
	 * body.
	 */
	private File mVideoFile;
}
