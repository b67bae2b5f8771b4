// Stand-in for the Tencent TBS document reader's callback interface,
// com.tencent.tbs.reader.ITbsReaderCallback (PreviewActivity passes it as a lambda).
package com.tencent.tbs.reader;

public interface ITbsReaderCallback {
    void onCallBackAction(Integer actionType, Object args, Object result);
}
