/*
 * Answers calls on the "ervox/sos" channel by forwarding them to SosManager and ReportFileHelper.
 * register opens the channel and sends every call to handleCall with the captured context; with
 * passThrough the channel also becomes SosManager's listener. Most calls reply at once. "mostrar"
 * and the PDF calls start a new Thread: the alert call replies before its work runs, while PDF
 * results are posted to the main looper when done.
 */
package alerts;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.jallerex.ervox.SosManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SosMethodChannel {
    public static final SosMethodChannel INSTANCE = new SosMethodChannel();

    public final void register(BinaryMessenger messenger, Context ctx, boolean passThrough) {
        MethodChannel channel = new MethodChannel(messenger, "ervox/sos");

        if (passThrough) {
            SosManager.INSTANCE.setListener(channel);
        }

        channel.setMethodCallHandler((call, result) -> handleCall(ctx, call, result));
    }

    public static final void handleCall(final Context ctx, MethodCall call, MethodChannel.Result result) {
        // A call with no method name becomes "" and ends in notImplemented.
        switch (call.method != null ? call.method : "") {
            case "iniciar": {
                String alertId = call.argument("alerta_id");

                // Tracking starts only for a non-empty alerta_id, and the reply tells whether it
                // started.
                if (alertId != null && !alertId.isEmpty()) {

                    SosManager.INSTANCE.startTracking(ctx, alertId);
                    result.success(true);

                } else {
                    result.success(false);
                }

                break;
            }
            case "parar": {

                SosManager.INSTANCE.stopTracking(ctx);
                result.success(null);
                break;

            }
            case "rastreando": {

                result.success(SosManager.INSTANCE.isTracking());
                break;

            }
            case "cancelar": {

                // alerta_id is passed on even when it is absent.
                String alertId = call.argument("alerta_id");
                SosManager.INSTANCE.resolveAlert(ctx, alertId);
                result.success(null);
                break;
            }
            case "mostrar": {

                Map<String, String> data = new LinkedHashMap<>();
                Object args = call.arguments;
                // Arguments that are not a map give an empty data map.
                Map argMap = args instanceof Map ? (Map) args : null;

                if (argMap != null) {
                    for (Object o : argMap.entrySet()) {
                        Object k = ((Map.Entry) o).getKey();
                        Object v = ((Map.Entry) o).getValue();
                        // Entries with a null key or value are dropped, and the rest become
                        // strings. LinkedHashMap keeps their order.
                        if (k != null && v != null) {
                            data.put(String.valueOf(k), String.valueOf(v));
                        }
                    }
                }

                new Thread(() -> sendAlertSilently(ctx, data)).start();
                // The reply does not wait for the alert, so failures inside the thread never reach
                // the caller.
                result.success(null);
                break;
            }
            case "pendente": {

                result.success(SosManager.INSTANCE.consumePendingData());
                break;

            }
            case "estado_audio": {

                String onde = call.argument("onde");
                // "?" stands in for a call that named no place.
                SosManager.INSTANCE.logAudioStateAsync(ctx, onde != null ? onde : "?");
                result.success(null);
                break;

            }
            case "sdk": {

                result.success(Build.VERSION.SDK_INT);
                break;
            }
            case "abrir_pdf":
            case "salvar_pdf": {

                String path = call.argument("path");
                String nome = call.argument("nome");
                // One branch serves both calls; the flag tells opening from saving.
                boolean abrirPdf = "abrir_pdf".equals(call.method);
                new Thread(() -> openOrSavePdf(path, abrirPdf, ctx, nome == null ? "relatorio.pdf" : nome, result)).start();
                // No reply here; openOrSavePdf sends exactly one reply from its thread.
                break;
            }
            default:
                result.notImplemented();
        }
    }


    public static final void sendAlertSilently(Context ctx, Map data) {
        try {
            SosManager.INSTANCE.handleAlert(ctx, data);

        } catch (Exception e) {
            // Failures while showing the alert are ignored.
        }
    }

    /**
     * With abrirPdf it replies with a Boolean, false when path is missing or an exception occurs.
     * Otherwise it replies with savePdfToDownloads's result, or null on the same failures.
     */
    public static final void openOrSavePdf(String path, boolean abrirPdf, Context ctx, String nome, final MethodChannel.Result result) {

        Object value;
        try {

            value = path != null && !path.isEmpty() ? (abrirPdf ? Boolean.valueOf(ReportFileHelper.instance.openPdf(ctx, path)) : ReportFileHelper.instance.savePdfToDownloads(ctx, path, nome)) : (abrirPdf ? Boolean.FALSE : null);
        } catch (Exception e) {
            value = abrirPdf ? Boolean.FALSE : null;
        }

        Object reply = value;
        new Handler(Looper.getMainLooper()).post(() -> replyOnMain(result, reply));
    }

    /**
     * Runs on the main thread through the Handler post in openOrSavePdf, not on the worker.
     */
    public static final void replyOnMain(MethodChannel.Result result, Object reply) {
        result.success(reply);
    }

}
