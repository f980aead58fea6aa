/*
 * Uploads a local video file in blocks of 4,194,304 bytes and reports progress, pause, failure and
 * completion to ShareManager. Each block is read from one shared InputStreamAt and sent as chunks,
 * the first optionally to a make-block URL. Later chunks go to a URL built from the previous
 * chunk's response. startUpload calls initBlocks, which queues the block indices not already
 * uploaded and then runs runTask on the same thread. runTask drains that queue one block at a time
 * through uploadNextBlock, uploadBlock, upBlock, uploadChunk and upload, where upload also handles
 * retries. Progress lives in uploadLength, per-block partial counts live in mUploadingBlocks, and
 * finished blocks are collected in mExistsBlocks.
 */
package com.ZaldaTo.share.task;

import android.text.TextUtils;

import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.core.ErrorCode;
import com.ZaldaTo.share.ShareManager;
import com.qiniu.conf.Conf;
import com.qiniu.resumableio.SliceUploadTask;
import com.qiniu.rs.CallBack;
import com.qiniu.rs.CallRet;
import com.qiniu.rs.ChunkUploadCallRet;
import com.qiniu.rs.UploadCallRet;
import com.qiniu.utils.Crc32;
import com.qiniu.utils.InputStreamAt;
import com.qiniu.utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class UploadTask extends BaseUploadTask {

	/**
	 * Opens the video file and takes its size from the stream; if the file is missing, orginIsa
	 * stays null and the size is 0, which startUpload reports as SHARE_FILE_NOT_EXISTS.
	 */
	protected UploadTask(ShareManager shareManager, Video video) {
		super(shareManager, video);
		try {
			orginIsa = InputStreamAt.fromFile(new File(mShareFile.getVideoUrl()));
			mFileSize = orginIsa.length();
		} catch (FileNotFoundException e) {
			mFileSize = 0;
		}
	}

	private static HttpClient sHttpClient;
	private CallBack callback = new SimpleCallback();
	/**
	 * Bytes per block (4 × 1024 × 1024); only the last block may be shorter.
	 */
	protected int mBlockSize = 4194304;
	protected int mChunkSize = Conf.CHUNK_SIZE;
	private volatile boolean mCancel;
	private InputStreamAt orginIsa;
	/**
	 * Bytes counted toward progress, including blocks found already uploaded; it grows per chunk
	 * sent and shrinks when a block fails.
	 */
	private volatile long uploadLength = 0;
	/**
	 * Indices of blocks still to send, filled by initBlocks and drained by uploadNextBlock.
	 */
	private Queue<Integer> mUploadBlockQueue = new LinkedBlockingQueue<Integer>();

	protected volatile HttpPost post;
	protected long mFileSize;

	/**
	 * 多线程时， 保证文件读取的原子性
	 */

	private Object lock = new Object();

	/**
	 * Bytes sent so far for each block in flight, so a failed block's partial progress can be
	 * taken back; the entry is dropped when the block succeeds.
	 */
	private final HashMap<Integer, Long> mUploadingBlocks = new HashMap<Integer, Long>();
	/**
	 * Finished blocks, whether reported by getFromUploadedBlocks or by onBlockSuccess; runTask
	 * compares its size with the block count to decide success.
	 */
	protected final List<SliceUploadTask.Block> mExistsBlocks = new ArrayList<SliceUploadTask.Block>();

	public void setCallback(CallBack callback) {
		this.callback = callback;
	}

	/**
	 * Only raises the cancel flag; the running loop and upload notice it at their next check.
	 */
	@Override
	public synchronized void stopUpload() {
		cancel();
	}

	@Override
	public void startUpload() {
		// The whole transfer runs on the calling thread through initBlocks and runTask, so this
		// returns only after the upload finishes, pauses or fails.
		if (orginIsa == null) {
			mShareManager.onUploadFailed(mShareFile.getVideoId(), ErrorCode.SHARE_FILE_NOT_EXISTS, "orginIsa is null");
			return;
		}
		try {
			initBlocks();
		} catch (IOException e) {
			mShareManager.onUploadFailed(mShareFile.getVideoId(), -1, "IO 异常");
			return;
		}
	}

	private static final int STHREADEXECUTORNUM = 5;

	/**
	 * false: 会使用多线程上传
	 */
	private static final boolean IS_SINGLE_THREAD = true;

	/**
	 * The flag is read between blocks in runTask, between chunks in uploadChunk and before each
	 * request in upload; onFailure also sets it.
	 */
	public void cancel() {
		mCancel = true;
	}

	public boolean isCancelled() {
		return mCancel;
	}

	/**
	 * 这里还是单线程上传的
	 */
	public void runTask() {
		// Sends one block per pass and stops on cancel (reported as paused), an empty queue (null
		// result), a non-OK result or an IOException; both kinds of failure go through
		// callback.onFailure.
		while (true) {
			if (isCancelled()) {
				mShareManager.onUploadPaused(mShareFile.getVideoId());
				break;
			}

			try {
				CallRet ret = uploadNextBlock();

				// 所有任务都已经分配完， 包括已经上传的
				if (ret == null) {
					break;
				}

				if (!ret.isOk()) {
					LogUtils.d("uploadBlock ret = " + ret.toString());
					callback.onFailure(ret);
					break;
				}

				LogUtils.d("uploadBlock ret = " + (ret == null ? null : ret.toString()));

			} catch (IOException e) {
				// A block that cannot be read fails the upload, as a failed request does.
				LogUtils.w(LogUtils.getStackTraceString(e));
				callback.onFailure(new CallRet(0, e));
				break;
			}

			try {
				// Short pause between blocks; an interrupt is ignored.
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}

		// Completion is reported here only when every block is recorded and the file has at least
		// one block, so a cancelled or failed run sends nothing.
		if ((mExistsBlocks.size() == getTotalBlkCount()) && (getTotalBlkCount() > 0)) {
			callback.onSuccess(null);
		}
	}

	/**
	 * 任务是否下完，看看mUploadBlockQueue大小
	 * 
	 * @throws IOException
	 */
	private void initBlocks() throws IOException {
		int blockCount = getTotalBlkCount();

		int curBlockSize;
		for (int i = 0; i < blockCount; i++) {
			// Block i ends at the file end or one block later: for a 10,000,000-byte file, block 2
			// is 10,000,000 − 8,388,608 = 1,611,392 bytes.
			curBlockSize = (int) Math.min(mBlockSize, mFileSize - (long) mBlockSize * (long) i);

			// The default getFromUploadedBlocks returns null, so every index is queued unless that
			// method is overridden.
			SliceUploadTask.Block block = getFromUploadedBlocks(i);
			if (block != null) {
				synchronized (lock) {
					mExistsBlocks.add(block);
				}
				addUpLength(curBlockSize);

			} else {
				mUploadBlockQueue.offer(i);
			}
		}

		int blockCounts = blockCount - mExistsBlocks.size();
		LogUtils.i("UploadBlockQueue = " + mUploadBlockQueue + ", needUploadBlockCounts = " + blockCounts);
		// An empty file gives a block count of 0 and is reported as a success at once, without any
		// request.
		if (blockCounts == 0 || mExistsBlocks.size() == blockCount) { // 文件已经上传或者没有生成任务
			callback.onSuccess(null);
			return;
		}

		// The queue is non-empty here because blockCounts > 0; chunkIndex starts at the first
		// queued index and uploadChunk advances it once per chunk, across blocks.
		chunkIndex = mUploadBlockQueue.peek();

		// With IS_SINGLE_THREAD set to true this is 1, and the blocks are sent on this thread by
		// runTask.
		final int maxThreads = IS_SINGLE_THREAD ? 1 : (blockCounts > STHREADEXECUTORNUM ? STHREADEXECUTORNUM
				: blockCounts);

		LogUtils.i("QN maxThreads = " + maxThreads);

		runTask();
	}

	/**
	 * Returns null when the stream has been closed or the queue is empty, which runTask treats as
	 * the end of the work.
	 */
	private CallRet uploadNextBlock() throws IOException {
		if (orginIsa == null) {
			return null;
		}

		Integer cur = mUploadBlockQueue.poll(); // 获取当前块索引

		if (cur == null) {
			return null;
		}

		InputStreamAt.Input input;

		int curBlockSize = (int) Math.min(mBlockSize, mFileSize - (long) mBlockSize * (long) cur);

		// Seeking and reading happen under one lock so that the shared stream's position and the
		// read that follows stay paired.
		synchronized (lock) {
			orginIsa.setOffset(((long) mBlockSize) * ((long) cur));

			input = orginIsa.readNext(curBlockSize);
		}

		return uploadBlock(input, cur, curBlockSize);
	}

	/**
	 * On success, builds a Block from the last chunk response's context and host and hands it to
	 * onBlockSuccess, which records it in mExistsBlocks.
	 */
	private CallRet uploadBlock(InputStreamAt.Input input, int curBlock, int curBlockSize) throws IOException {
		ChunkUploadCallRet subRet = upBlock(curBlock, curBlockSize, input, Conf.CHUNK_TRY_TIMES);

		if (!subRet.isOk()) {
			return subRet;
		}

		final SliceUploadTask.Block block = new SliceUploadTask.Block(curBlock, subRet.getCtx(), curBlockSize, subRet.getHost());
		callback.onBlockSuccess(block);
		return subRet;
	}

	private ChunkUploadCallRet upBlock(int curBlock, int curBlockSize, InputStreamAt.Input input, int initRetryTimes) throws IOException {
		ChunkUploadCallRet ret = uploadChunk(curBlock, input, curBlockSize);

		if (!ret.isOk()) {
			final Integer cur = curBlock;
			if (mUploadingBlocks.containsKey(cur)) {
				// Removes the bytes already counted for this block from the progress total, so a
				// retry does not count them twice.
				addUpLength(-mUploadingBlocks.remove(cur));
			}

			// Status 701 re-sends the whole block, read again from its start, up to
			// initRetryTimes more times.
			if (ret.getStatusCode() == 701 && initRetryTimes > 0) {
				synchronized (lock) {
					orginIsa.setOffset(((long) mBlockSize) * ((long) curBlock));
					input = orginIsa.readNext(curBlockSize);
				}
				return upBlock(curBlock, curBlockSize, input, initRetryTimes - 1);
			}
		}

		return ret;
	}

	/**
	 * The sum is updated under the lock, but the progress callback is made outside it.
	 */
	private void addUpLength(long len) {
		synchronized (lock) {
			uploadLength += len;
		}
		callback.onProcess(uploadLength, mFileSize);
	}

	/**
	 * Adds len both to this block's tally and to the overall progress.
	 */
	private void addContentLength(int blkIdx, int len) {
		final Integer cur = blkIdx;
		if (mUploadingBlocks.containsKey(cur)) {
			long hasUpload = mUploadingBlocks.get(cur);
			mUploadingBlocks.put(cur, hasUpload + len);
		} else {
			mUploadingBlocks.put(cur, (long) len);
		}

		addUpLength(len);
	}

	private int chunkIndex = 0;

	/**
	 * Sends one block: the first min(block, chunk) bytes go to the make-block URL if there is one,
	 * and the rest follow in chunks of at most mChunkSize. For example, a chunk size of 262,144 on
	 * a full block leaves 3,932,160 bytes, which is 15 more chunks.
	 */
	ChunkUploadCallRet uploadChunk(int curBlock, InputStreamAt.Input input, int curBlockSize) throws IOException {
		ChunkUploadCallRet subRet = null;
		int len = Math.min(curBlockSize, mChunkSize);
		int sumLen = 0;

		String makeBlkUrl = getMkblkUrl(curBlockSize);
		// With an empty make-block URL (the default), sumLen stays 0 and every chunk goes through
		// the loop; the first of these passes a null subRet to getBlkUrl.
		if (!TextUtils.isEmpty(makeBlkUrl)) {
			subRet = uploadMkblk(makeBlkUrl, curBlockSize, input.readNext(len)); // 块文件的起始分片

			if (!subRet.isOk()) {
				return subRet;
			}

			addContentLength(curBlock, len);

			chunkIndex++;

			sumLen += len;
		}

		if (curBlockSize > sumLen) {
			// Ceiling division of the bytes still to send by the chunk size.
			int chunkCount = (curBlockSize - sumLen + mChunkSize - 1) / mChunkSize;

			for (int j = 0; j < chunkCount; j++) {

				if (isCancelled()) { // 异常退出
					// Status -1 marks cancellation; onFailure turns it into a pause while
					// cancelled.
					return new ChunkUploadCallRet(-1, "", Conf.PROCESS_MSG);
				}

				// The bytes left after the first chunk and j loop chunks, capped at one chunk.
				len = Math.min(curBlockSize - (mChunkSize * j + sumLen), mChunkSize);
				// chunkIndex is passed as the offset, and each URL is derived from the previous
				// response.
				subRet = uploadChunk(chunkIndex, subRet, input.readNext(len));

				if (!subRet.isOk()) {
					return subRet;
				}

				chunkIndex++;

				addContentLength(curBlock, len);
			}
		}

		return subRet;
	}

	private ChunkUploadCallRet uploadMkblk(String url, long blockSize, byte[] firstChunkBody) {
		return uploadMkblk(url, blockSize, firstChunkBody, Conf.CHUNK_TRY_TIMES);
	}

	private ChunkUploadCallRet uploadMkblk(String url, long blockSize, byte[] firstChunkBody, int initRetryTimes) {
		// A make-block request is sent with offset -1; blockSize is not forwarded.
		return upload(-1, url, firstChunkBody, initRetryTimes);
	}

	private ChunkUploadCallRet uploadChunk(int chunkOffset, ChunkUploadCallRet callRet, byte[] chunkBody) {
		return upload(chunkOffset, getBlkUrl(callRet), chunkBody, Conf.CHUNK_TRY_TIMES);

	}

	/**
	 * Default callback, which forwards results to ShareManager under this video's id.
	 */
	class SimpleCallback extends CallBack {
		@Override
		public void onProcess(long current, long total) {
			if (!isCancelled()) {
				mShareManager.onUploadProgress(mShareFile.getVideoId(), 100.0f * current / total);
			}
		}

		@Override
		public void onSuccess(UploadCallRet ret) {
			// 关流
			if (orginIsa != null) {
				orginIsa.close();
				orginIsa = null;
			}

			notifyServerSuccess(ret);
			mShareManager.onUploadCompleted(mShareFile.getVideoId());
		}

		@Override
		public void onBlockSuccess(SliceUploadTask.Block ret) {
			super.onBlockSuccess(ret);

			mExistsBlocks.add(ret);

			Integer blockIndex = ret.getIdx();

			LogUtils.d("onBlockSuccess blk = " + blockIndex);

			if (mUploadingBlocks.containsKey(blockIndex)) {
				mUploadingBlocks.remove(blockIndex);
			}
		}

		@Override
		public void onFailure(CallRet ret) {
			String videoId = mShareFile.getVideoId();
			// While cancelled, status -1 from the cancel checks counts as a pause and any other
			// status counts as a failure.
			if (isCancelled()) { // 用户取消
				if (-1 == ret.getStatusCode()) {
					mShareManager.onUploadPaused(videoId);
				} else {
					mShareManager.onUploadFailed(videoId, -1, ret != null ? ret
							.toString() : "");
				}
				return;
			}

			if (ret.getStatusCode() == ErrorCode.SHARE_NETWORK_NOT_ALLOW_UPLOAD) {
				mShareManager.onUploadFailed(videoId, ErrorCode.SHARE_NETWORK_NOT_ALLOW_UPLOAD, ret != null ? ret.toString()
						: "");
			} else {
				mShareManager.onUploadFailed(videoId, -1, ret != null ? ret.toString()
						: "");
			}

			// After a failure is reported, the cancel flag makes any remaining checks stop work.
			cancel();
		}
	}

	protected int getTotalBlkCount() {
		// Ceiling division: (10,000,000 + 4,194,303) / 4,194,304 = 3 blocks.
		return (int) ((mFileSize + mBlockSize - 1) / mBlockSize);
	}

	protected SliceUploadTask.Block getFromUploadedBlocks(int blkIndex) {
		return null;
	}

	protected String getBlkUrl(ChunkUploadCallRet result) {
		return "";
	}

	protected String getMkblkUrl(long blockSize) {
		return "";
	}

	protected void notifyServerSuccess(UploadCallRet ret) {

	}

	/**
	 * The default accepts every response, so the CRC check in checkAndRetryUpload never fails.
	 */
	protected boolean validateCrc32(ChunkUploadCallRet ret, long crc32) {
		return true;
	}

	/**
	 * [upload 内部的实现中有网络读取和写入操作，需要在线程中执行]
	 * 
	 * @param offset
	 * @param url
	 * @param data
	 *            上传的数据
	 * @param initRetryTimes
	 * @return ret [上传的结果实例]
	 */
	protected ChunkUploadCallRet upload(int offset, String url, byte[] data, int initRetryTimes) {

		// Status -1 means cancelled, SHARE_NETWORK_NOT_ALLOW_UPLOAD means the network check
		// failed, and an exception gives -1 if cancelled, otherwise 0.
		try {
			if (isCancelled()) {
				return new ChunkUploadCallRet(-1, "", Conf.PROCESS_MSG);
			}

			if (!mShareManager.checkNetwork(mShareFile.getVideoId())) {
				return new ChunkUploadCallRet(ErrorCode.SHARE_NETWORK_NOT_ALLOW_UPLOAD, "", "SHARE_NETWORK_NOT_ALLOW_UPLOAD");
			}

			// 构建请求，并发送 上传数据
			post = Util.newPost(url); // 设置 请求头
			setHeaders(post);
			post.setEntity(buildHttpEntity(offset, data));
			HttpResponse resp = buildHttpClient().execute(post);

			// 返回 上传的反馈信息
			ChunkUploadCallRet callRet = new ChunkUploadCallRet(Util.handleResult(resp));
			return checkAndRetryUpload(offset, url, data, initRetryTimes, callRet);
		} catch (Exception e) {
			return new ChunkUploadCallRet(isCancelled() ? -1 : 0, e);
		}
	}

	/**
	 * Built on first use and shared by all instances: 20 connections in total, 3 per route,
	 * HTTP/1.1, http on 80 and https on 443, with timeouts from Conf.
	 */
	private static HttpClient buildHttpClient() {
		if (sHttpClient == null) {
			HttpParams params = new BasicHttpParams();
			ConnManagerParams.setMaxTotalConnections(params, 20);
			ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(3));
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);

			sHttpClient = new DefaultHttpClient(manager, params);
			sHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, Conf.SO_TIMEOUT);
			sHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, Conf.CONNECTION_TIMEOUT);
		}

		return sHttpClient;
	}

	/**
	 * 为 post 设置请求头
	 */
	protected void setHeaders(HttpPost post) {
		// A null or empty map from getHeader adds no headers.
		Map<String, String> headers = getHeader();
		if (headers != null && !headers.isEmpty()) {
			for (String key : headers.keySet()) {
				post.setHeader(key, headers.get(key));
			}
		}
	}

	protected Map<String, String> getHeader() {
		return null;
	}

	/**
	 * [构建一个 http请求数据体，使用 ByteArrayEntity 封装上传数据。]
	 *
	 * @param offset
	 * @param data
	 * @return [entity, 一个 HttpEntity 实例，作为http post 的数据体]
	 * @throws IOException
	 */
	protected HttpEntity buildHttpEntity(int offset, byte[] data) throws IOException {
		return new ByteArrayEntity(data);
	}

	/**
	 * [上传的结果回调 检查，不合规的CRC32会重试]
	 *
	 * @param offset
	 * @param url
	 * @param data
	 * @param initRetryTimes
	 * @param result
	 * @return
	 * @throws IOException
	 */
	private ChunkUploadCallRet checkAndRetryUpload(int offset, String url, byte[] data, int initRetryTimes, ChunkUploadCallRet result) throws IOException {
		// A failed response is retried only when needPutRetry allows it; a successful one is
		// checked against the CRC32 of the bytes sent and retried on a mismatch. Each retry lowers
		// the count, so there are at most initRetryTimes extra attempts, after which a mismatch
		// returns status 0.
		if (!result.isOk()) {
			if (initRetryTimes > 0) {
				if (needPutRetry(result)) {
					return upload(offset, url, data, initRetryTimes - 1);
				}
			}

			return result;
		}

		long crc32 = Crc32.calc(data);

		if (!validateCrc32(result, crc32)) {
			if (initRetryTimes > 0) {
				return upload(offset, url, data, initRetryTimes - 1);
			}

			return new ChunkUploadCallRet(0, "", "local's crc32 do not match.");
		}

		return result;
	}

	/**
	 * [检测是否可以重试]
	 *
	 * @param ret
	 * @return
	 */
	private boolean needPutRetry(ChunkUploadCallRet ret) {
		// Retryable statuses are 406, 996 and any 5xx; for example 503 / 100 = 5.
		return ret.getStatusCode() == 406
				|| ret.getStatusCode() == 996
				|| (ret.getStatusCode() / 100) == 5; // 5xx
	}
}
