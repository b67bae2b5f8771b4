/*
 * STAND-IN (part of the backend stand-in, see BackendServer): the upload of a user's document.
 */
package com.quaratra.hbdigital.server;

import com.quaratra.hbdigital.server.BackendServer.ApiError;
import com.quaratra.hbdigital.server.BackendServer.Reply;
import com.quaratra.hbdigital.server.BackendServer.Upload;

import java.util.Map;

public class FileApi implements BackendServer.Area {
    @Override
    public void register(BackendServer server) {
        // NetConst.ADDFJ multipart {token, file} -> data.fileurl
        server.route("/api/addfj", req -> {
            server.requireUser(req.param("token"));
            Upload file = req.file("file");
            if (file == null) throw new ApiError("1", "请选择文件");
            return Reply.ok(Map.of("fileurl", server.storeFile(file.fileName, file.bytes)));
        });
    }
}
