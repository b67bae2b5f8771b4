/*
 * Keeps one record object per trace id in a shared map, and when a trace is finished moves the
 * record's string form into a pending list and schedules one delayed upload of that whole list.
 * a(String) gets or creates the record, a(String,String,String) fills it from a JSON result, and
 * a(Context,String) finishes the trace and arms the timer. The timer later calls b(Context), which
 * empties the list and passes the batch to d.a. The map, the list and the scheduled flag are
 * shared and are changed only while holding the class lock.
 */
package com.mobile.auth.c;

import android.content.Context;
import android.text.TextUtils;

import com.mobile.auth.gatewayauth.ExceptionProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class e {

    private static final String TAG = "e";

    /**
     * Records by trace id. Entries stay here until a(Context,String) moves them into the pending
     * list.
     */
    private static Map<String, b> records = new HashMap<>();

    /**
     * String forms of finished records waiting for upload. b(Context) copies and clears this list.
     */
    private static List<String> pendingReports = new ArrayList<>();

    // 1 表示已安排延时上报
    private static int reportScheduled;

    /**
     * Returns the stored record, or creates and stores one on first use, so repeated calls with
     * the same id change the same object. If that fails, the fallback record is not stored, so
     * later changes to it never reach an upload.
     */
    public static synchronized b a(final String traceId) {
        try {
            b record = records.containsKey(traceId) ? records.get(traceId) : null;
            if (record == null) {
                record = new b(traceId);
                records.put(traceId, record);
            }
            return record;
        } catch (Throwable th) {
            try {
                th.printStackTrace();
                return new b(traceId);
            } catch (Throwable th2) {
                try {
                    ExceptionProcessor.processException(th2);
                    return null;
                } catch (Throwable th3) {
                    ExceptionProcessor.processException(th3);
                    return null;
                }
            }
        }
    }

    /**
     * Finishes a trace and makes sure a delayed upload is pending. Calling it for an unknown id
     * adds nothing but can still schedule an upload of what is already queued.
     */
    public static void a(final Context context, final String traceId) {
        try {
            synchronized (e.class) {
                if (records.containsKey(traceId)) {
                    pendingReports.add(records.get(traceId).toString());
                    records.remove(traceId);
                }
                // While an upload is already scheduled, new entries just wait in the list and go
                // out with that batch, so at most one timer is pending at a time.
                if (reportScheduled == 1 || pendingReports.isEmpty()) {
                    return;
                }
                reportScheduled = 1;
            }
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // 只跑这一次，计时器的线程随之结束
                    timer.cancel();
                    try {
                        b(context);
                    } catch (Throwable th) {
                        try {
                            ExceptionProcessor.processException(th);
                        } catch (Throwable th2) {
                            ExceptionProcessor.processException(th2);
                        }
                    }
                }
            };

            // The 8000 ms delay groups every trace finished in the next 8 seconds into one batch.
            timer.schedule(task, 8000);

        } catch (Throwable th) {
            try {
                th.printStackTrace();
            } catch (Throwable th2) {
                try {
                    ExceptionProcessor.processException(th2);
                } catch (Throwable th3) {
                    ExceptionProcessor.processException(th3);
                }
            }
        }
    }

    /**
     * If resultStr is empty or cannot be parsed, result stays -1 and msg stays "". For example
     * {"result":0,"msg":"ok"} takes the first branch, while -1 or any other nonzero result also
     * attaches reportJsonStr.
     */
    public static void a(String authPageInitTraceId, String resultStr, String reportJsonStr) {
        try {
            int result = -1;
            String msg = "";
            try {
                if (!TextUtils.isEmpty(resultStr)) {
                    JSONObject jsonObject = new JSONObject(resultStr);
                    result = jsonObject.getInt("result");
                    msg = jsonObject.optString("msg");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (result == 0) {
                a(authPageInitTraceId).a(result).f(msg);
            } else {
                a(authPageInitTraceId).a(result).f(msg).e(reportJsonStr);
            }
        } catch (Throwable th) {
            try {
                ExceptionProcessor.processException(th);
            } catch (Throwable th2) {
                ExceptionProcessor.processException(th2);
            }
        }
    }

    /**
     * Runs on the timer thread. With a null context the flag is reset and the list is kept, so the
     * next a(Context,String) call schedules the same entries again.
     */
    private static void b(Context context) {
        if (context == null) {
            // 无法上报：放开标记，下次带 context 时连同队列一起上报
            synchronized (e.class) {
                reportScheduled = 0;
            }
            return;
        }
        try {
            // The batch is copied and the list cleared under the lock, so d.a runs outside the
            // lock and new reports can queue in the meantime.
            List<String> list = new ArrayList<>();
            synchronized (e.class) {
                list.addAll(pendingReports);
                reportScheduled = 0;
                pendingReports.clear();
            }
            if (list.isEmpty()) {
                return;
            }
            d.a(context, list);
        } catch (Throwable th) {
            try {
                th.printStackTrace();
            } catch (Throwable th2) {
                try {
                    ExceptionProcessor.processException(th2);
                } catch (Throwable th3) {
                    ExceptionProcessor.processException(th3);
                }
            }
        }
    }

    /**
     * Hands the trace id straight to d.a, without going through the map or the batch timer.
     */
    public static void b(Context context, String traceId) {
        try {
            d.a(context, traceId);
        } catch (Throwable th) {
            try {
                ExceptionProcessor.processException(th);
            } catch (Throwable th2) {
                ExceptionProcessor.processException(th2);
            }
        }
    }

}
