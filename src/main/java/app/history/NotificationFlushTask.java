/*
 * Holds every argument for one notification's speech handling. When AiFilterEngine delivers its
 * boolean verdict, it passes them unchanged, together with the verdict, to
 * NotificationService.applyAiDecision. All fields are final and set once in the constructor.
 */
package app.history;

import com.zenmevik.AiFilterEngine;
import com.zenmevik.NotificationService;
import com.zenmevik.RulesManager;

import java.util.List;

/**
 * Callback that forwards the AI decision, together with the captured arguments, to NotificationService.
 */
public final class NotificationFlushTask implements AiFilterEngine.BoolCallback {
    public final NotificationService service;

    public final boolean silent;
    public final RulesManager.RuleMatch speakSettings;
    public final String providerName;
    public final String modelName;
    public final String voiceName;
    public final String template;
    public final boolean enabled;
    public final int maxLength;
    public final SpeechRule filter;
    public final int priority;
    public final int delay;

    /**
     * A raw List with no declared element type; it is handed on exactly as it was received.
     */
    public final List items;

    public NotificationFlushTask(NotificationService service, boolean silent, RulesManager.RuleMatch speakSettings, String providerName, String modelName, String voiceName, String template, boolean enabled, int maxLength, SpeechRule filter, int priority, int delay, List items) {
        this.service = service;
        this.silent = silent;
        this.speakSettings = speakSettings;
        this.providerName = providerName;
        this.modelName = modelName;
        this.voiceName = voiceName;
        this.template = template;
        this.enabled = enabled;
        this.maxLength = maxLength;
        this.filter = filter;
        this.priority = priority;
        this.delay = delay;
        this.items = items;
    }

    @Override
    public final void onResult(boolean decision) {
        // The service reference is kept until this callback runs, and the verdict is appended as
        // the last argument.
        NotificationService.applyAiDecision(service, silent, speakSettings, providerName, modelName, voiceName, template, enabled, maxLength, filter, priority, delay, items, decision);
    }
}
