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
    public final RulesManager.RuleMatch match;
    public final String pkg;
    public final String appName;
    public final String title;
    public final String text;
    public final boolean enabled;
    public final int textLength;
    public final SpeechRule rule;
    public final int priority;
    public final int delay;

    /**
     * A raw List with no declared element type; it is handed on exactly as it was received.
     */
    public final List matches;

    public NotificationFlushTask(NotificationService service, boolean silent, RulesManager.RuleMatch match, String pkg, String appName, String title, String text, boolean enabled, int textLength, SpeechRule rule, int priority, int delay, List matches) {
        this.service = service;
        this.silent = silent;
        this.match = match;
        this.pkg = pkg;
        this.appName = appName;
        this.title = title;
        this.text = text;
        this.enabled = enabled;
        this.textLength = textLength;
        this.rule = rule;
        this.priority = priority;
        this.delay = delay;
        this.matches = matches;
    }

    @Override
    public final void onResult(boolean decision) {
        // The service reference is kept until this callback runs, and the verdict is appended as
        // the last argument.
        NotificationService.applyAiDecision(service, silent, match, pkg, appName, title, text, enabled, textLength, rule, priority, delay, matches, decision);
    }
}
