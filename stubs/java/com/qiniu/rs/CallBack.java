// Stand-in for the Qiniu Android SDK (old resumable-upload API): com.qiniu.rs.CallBack.
package com.qiniu.rs;

import com.qiniu.resumableio.SliceUploadTask.Block;

public abstract class CallBack {

    public abstract void onProcess(long current, long total);

    public abstract void onSuccess(UploadCallRet ret);

    /** Called after each block is stored; does nothing by default. */
    public void onBlockSuccess(Block block) {
    }

    public abstract void onFailure(CallRet ret);
}
