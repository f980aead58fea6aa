// Stand-in for the Qiniu Android SDK (old resumable-upload API): com.qiniu.resumableio.SliceUploadTask.
// Only the nested Block record (an uploaded block: index, last ctx, length, host) is provided.
package com.qiniu.resumableio;

public class SliceUploadTask {

    private SliceUploadTask() {
    }

    public static class Block {
        private final int idx;
        private final String ctx;
        private final long length;
        private final String host;

        public Block(int idx, String ctx, long length, String host) {
            this.idx = idx;
            this.ctx = ctx;
            this.length = length;
            this.host = host;
        }

        public int getIdx() {
            return idx;
        }

        public String getCtx() {
            return ctx;
        }

        public long getLength() {
            return length;
        }

        public String getHost() {
            return host;
        }

        @Override
        public String toString() {
            return "Block{idx=" + idx + ", ctx=" + ctx + ", length=" + length + ", host=" + host + "}";
        }
    }
}
