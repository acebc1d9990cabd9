/*
 * Lets the Flutter side pick a sound volume for each notification type. applySoundSettings checks
 * each request against volumeLabels, creates the matching channel when needed, deletes the one it
 * replaces and saves the choice. channelIdFor and prefKeyFor turn a type and volume into channel
 * ids and preference keys. loadSoundSettings reads the saved volumes back, filling in each type's
 * original volume when nothing is stored, and the other reading methods build on it.
 */
package alerts;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

// Controlador de VOLUME padronizado dos sons de notificação do APP inteiro.
//
// Para cada tipo de notificação e volume pedido é criado um canal próprio
// (prefixo + "_" + volume + "_v1") cujo som é /res/raw/<base>_<volume>, e o
// canal do volume anterior é apagado. O volume original usa o canal padrão.
// O volume escolhido de cada tipo fica salvo em "sons_notificacao_3".

public final class NotificationSoundSettings {

    // O que varia por tipo de notificação:
    //   • name             = nome legível do canal, ex: "Mensagens do chat"
    //   • soundBase        = base do nome do som em /res/raw, ex: "ervox_som"
    //   • defaultChannelId = id do canal do volume original, ex: "ervox_msg3_v1"
    //   • originalVolume   = volume original, ex: "medio"
    //   • prefix           = prefixo do id dos canais por volume, ex: "ervox_msg3"
    public static final class ChannelConfig {
        public final String name;
        public final String soundBase;
        public final String defaultChannelId;
        public final String originalVolume;
        public final String prefix;

        public ChannelConfig(String nome, String base, String canal, String original, String pre) {
            this.name = nome;
            this.soundBase = base;
            this.defaultChannelId = canal;
            this.originalVolume = original;
            this.prefix = pre;
        }
        public String getName() {
            return name;
        }
        public String getDefaultChannelId()  {
            return defaultChannelId;
        }
        public String getSoundBase() {
            return soundBase;
        }
        public String getOriginalVolume(){
            return originalVolume;
        }

        public String getPrefix(){
            return prefix;
        }
    }

    public static final NotificationSoundSettings INSTANCE = new NotificationSoundSettings();

    /**
     * The keys "mensagem" and "aviso" are the type names Dart sends and the ones every loop here
     * walks. Both types share the sound base "ervox_som", so they differ only in their channel
     * ids.
     */
    public static final Map<String, ChannelConfig> channelConfigs = MapsKt.mapOf
            (
                    TuplesKt.to(
                            "mensagem",
                            new ChannelConfig(
                                    "Mensagens do chat",
                                    "ervox_som",
                                    "ervox_msg3_v1",

                                    "medio", "ervox_msg3"
                            )
                    ),
                    TuplesKt.to(
                            "aviso",
                            new ChannelConfig(
                                    "Avisos e comunicados",
                                    "ervox_som",
                                    "ervox_aviso5_v1",

                                    "medio", "ervox_aviso5"
                            )
                    )
            );

    /**
     * Only these keys are accepted as volumes. Each value goes into the visible channel name, e.g.
     * "Mensagens do chat (volume alto)".
     */
    public static final Map<String, String> volumeLabels = MapsKt.mapOf
            (
                    TuplesKt.to("baixo", "baixo"),
                    TuplesKt.to("medio", "médio"),
                    TuplesKt.to("alto", "alto")
            );

    // Aplica os volumes pedidos por tipo e devolve os volumes atuais.
    public Map<String, String> applySoundSettings(Context ctx, Map<?, ?> pedido) {
        // Notification channels exist only from API 26 on, so older devices, and a missing
        // NotificationManager, change nothing and just get the saved state back.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return defaultSoundSettings(ctx);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return defaultSoundSettings(ctx);
        Map<String, String> current = loadSoundSettings(ctx);

        for (Map.Entry<String, ChannelConfig> entry : channelConfigs.entrySet()) {
            String key = entry.getKey();
            ChannelConfig cfg = entry.getValue();

            // A type missing from the request, a non-String value, an unknown volume or the volume
            // already in use leaves that type untouched.
            Object requestedValue = pedido.get(key);
            String requestedVolume = null;
            if(requestedValue instanceof String){requestedVolume = (String)requestedValue;}
            if (requestedVolume == null) continue;
            if (!volumeLabels.containsKey(requestedVolume)) continue;

            if (requestedVolume.equals(current.get(key))) continue;

            // Errors are swallowed per type, so one failing type still lets the remaining types be
            // applied.
            try {
                String novoId = channelIdFor(cfg, requestedVolume);
                String currentVolume = current.get(key);
                // For "mensagem", a saved "baixo" gives "ervox_msg3_baixo_v1", while "medio" gives
                // the default "ervox_msg3_v1".
                String currentId = channelIdFor(cfg, currentVolume);

                NotificationChannel antigo = nm.getNotificationChannel(currentId);
                // If the channel for the saved volume is gone, the default channel's settings
                // serve as the template instead.
                if (antigo == null) antigo = nm.getNotificationChannel(cfg.getDefaultChannelId());

                boolean toOriginal = requestedVolume.equals(cfg.getOriginalVolume());

                // O volume original usa o canal padrão.
                if (!toOriginal) {
                    // The new channel copies the template's importance, or uses IMPORTANCE_HIGH
                    // when no template was found.
                    NotificationChannel canal = new NotificationChannel
                            (
                                    novoId,
                                    cfg.getName() + " (volume " + volumeLabels.get(requestedVolume) + ")",
                                    antigo!=null?antigo.getImportance():NotificationManager.IMPORTANCE_HIGH
                            );
                    AudioAttributes attrs = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                    // For "mensagem" at "alto", this points to raw/ervox_som_alto inside the app
                    // package.
                    Uri soundUri = Uri.parse("android.resource://"+ctx.getPackageName()+"/raw/"+cfg.getSoundBase()+"_"+requestedVolume);
                    // A template with no sound keeps the new channel silent too, so changing the
                    // volume never brings sound back.
                    if (antigo != null && antigo.getSound() == null) {
                        canal.setSound(null, null); // sem som mesmo.
                    } else {
                        canal.setSound(soundUri, attrs);
                    }

                    // Vibration follows the template and defaults to on when there is none.
                    canal.enableVibration(antigo != null ? antigo.shouldVibrate() : true);
                    // An app cannot change a channel's sound or importance after creating it,
                    // which is why each volume gets its own id instead of one channel being
                    // edited.
                    nm.createNotificationChannel(canal);
                }

                // The choice is saved only once the target channel exists. For the original volume
                // this requires the default channel to exist already; otherwise the request has no
                // effect.
                if (nm.getNotificationChannel(novoId) != null) {
                    String cur = current.get(key);
                    if (cur!=null && !cur.equals(cfg.getOriginalVolume())) {
                        // The old channel is deleted only after the new one exists, so one is
                        // always available. The default channel of the original volume is never
                        // deleted.
                        nm.deleteNotificationChannel(channelIdFor(cfg, cur));
                    }
                    soundPrefs(ctx).edit()
                            .putString(prefKeyFor(key), requestedVolume)
                            .apply();
                }
            } catch (Exception ignored) {
            }
        }
        // apply has already updated the in-memory preferences, so this reread reflects the volumes
        // just saved.
        return defaultSoundSettings(ctx);
    }

    // Volumes atuais de cada tipo, mais a entrada "padrao".
    public Map<String, String> defaultSoundSettings(Context ctx) {
        return MapsKt.plus(loadSoundSettings(ctx), TuplesKt.to("padrao", "5"));
    }

    // Id do canal em uso para cada tipo.
    public Map<String, String> currentSoundSettings(Context ctx) {
        Map<String, String> sons = loadSoundSettings(ctx);
        Map<String, String> out = new java.util.LinkedHashMap<>(MapsKt.mapCapacity(sons.size()));
        for (Map.Entry<String, String> e : sons.entrySet()) {
            String key = e.getKey();

            // The keys come from loadSoundSettings, which walks channelConfigs, so cfg is never
            // null here.
            ChannelConfig cfg =   channelConfigs.get(key);

            out.put(key, channelIdFor(cfg, e.getValue()));
        }
        return out;
    }

    public String channelIdFor(ChannelConfig cfg, String volume) {
        // "ervox_aviso5" with "alto" gives "ervox_aviso5_alto_v1". A null volume also takes this
        // second branch.
        return cfg.getOriginalVolume().equals(volume) ? cfg.getDefaultChannelId() : cfg.getPrefix() + "_" + volume + "_v1";
    }
    public String  prefKeyFor(String canalKey) {
        // Only "aviso" is stored under a different key, "aviso5"; every other type, such as
        // "mensagem", uses its own name.
        return "aviso".equals(canalKey) ? "aviso5" : canalKey;
    }

    public SharedPreferences soundPrefs(Context ctx) {
        return ctx.getSharedPreferences("sons_notificacao_3", Context.MODE_PRIVATE);
    }

    public Map<String, String> loadSoundSettings(Context ctx) {
        Map<String, String> out = new java.util.LinkedHashMap<>(MapsKt.mapCapacity(channelConfigs.size()));
        for (Map.Entry<String, ChannelConfig> e : channelConfigs.entrySet()) {
            String key = e.getKey();
            String vol = soundPrefs(ctx).getString(prefKeyFor(key), null);
            // With nothing saved, a type reports its original volume, so a fresh install reads
            // "medio" for both types.
            if (vol == null) { vol = e.getValue().getOriginalVolume(); }
            out.put(key, vol);
        }
        return out;
    }
}
