package analytics.experiment;

import android.content.Context;

import com.google.firebase.analytics.connector.AnalyticsConnector;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import provider.AnalyticsRef;

/**
 * ExperimentReplacer replaces the experiments in analytics with the given experiments.
 * It modifies the conditional user properties in Firebase analytics.
 */
public class ExperimentReplacer {
    private final AnalyticsRef analyticsProvider;
    private final String originName;
    /**
     * Filled lazily on first use. It stays null until the connector has been asked.
     */
    private Integer maxProperties;

    /**
     * Creates the replacer instance with the right dependencies.
     * @param context Running android context
     * @param analyticsProvider Analytics Ref
     * @param originName Origin of the user properties
     */
    public ExperimentReplacer(Context context, AnalyticsRef analyticsProvider, String originName) {
        this.analyticsProvider = analyticsProvider;
        this.originName = originName;
        maxProperties = null;
    }

    // Thin wrappers around the analytics connector.
    private void pushProperty(AnalyticsConnector.ConditionalUserProperty property) {
        ((AnalyticsConnector) analyticsProvider.get()).setConditionalUserProperty(property);
    }

    /**
     * Adds each experiment as a property, evicting from the head of the property list the
     * connector returned whenever the count reaches the limit. With a limit of 3, 3 existing
     * properties and 2 additions, the first two existing properties are cleared.
     */
    private void addExperiments(List<Experiment> list) {
        // Taken once, and added properties are appended to it. Later additions in the same call
        // can therefore evict earlier ones.
        Deque<AnalyticsConnector.ConditionalUserProperty> existing = new ArrayDeque(getConditionalProperties());
        int allowance = getMaxProperties();

        for (Experiment e: list) {
            // drop the oldest properties to make room
            while (existing.size() >= allowance) {
                clearProperty(existing.pollFirst().name);
            }
            AnalyticsConnector.ConditionalUserProperty property = e.toConditionalUserProperty(originName);
            pushProperty(property);
            existing.offer(property);
        }
    }

    /**
     * Converts every map before anything is changed. One bad map throws and leaves the analytics
     * properties untouched.
     */
    private static List<Experiment> fromMaps(List<Map<String, String>> list) throws ExperimentException {
        List<Experiment> rst = new ArrayList<>();
        for (Map<String, String> map: list) {
            rst.add(Experiment.fromMap(map));
        }
        return rst;
    }

    private List<AnalyticsConnector.ConditionalUserProperty> getConditionalProperties() {
        // An empty name prefix matches every property of this origin.
        return ((AnalyticsConnector) analyticsProvider.get()).getConditionalUserProperties(originName, "");
    }

    private ArrayList<Experiment> excludeExisting(List<Experiment> goodOnes, Set<String> badOnes) {
        ArrayList<Experiment> newGoodOnes = new ArrayList<>();
        for(Experiment e: goodOnes) {
            if (!badOnes.contains(e.getName())) {
                newGoodOnes.add(e);
            }
        }
        return newGoodOnes;
    }

    private ArrayList<AnalyticsConnector.ConditionalUserProperty> excludeExistingProperties(List<AnalyticsConnector.ConditionalUserProperty> goodOnes, Set<String> badOnes) {
        ArrayList<AnalyticsConnector.ConditionalUserProperty> newGoodOnes = new ArrayList<>();
        for(AnalyticsConnector.ConditionalUserProperty p: goodOnes) {
            if (!badOnes.contains(p.name)) {
                newGoodOnes.add(p);
            }
        }
        return newGoodOnes;
    }

    private int getMaxProperties() {
        if (maxProperties == null) {
            // Asked only once per instance, so a later change in the limit is not seen.
            maxProperties = ((AnalyticsConnector) analyticsProvider.get()).getMaxUserProperties(originName);
        }
        return maxProperties;
    }

    private void clearProperty(String name) {
        ((AnalyticsConnector) analyticsProvider.get()).clearConditionalUserProperty(name, null, null);
    }

    private void clearProperties(Collection<AnalyticsConnector.ConditionalUserProperty> list) {
        for (AnalyticsConnector.ConditionalUserProperty p: list) {
            clearProperty(p.name);
        }
    }

    /**
     * Clears properties whose names are not among the replacements, then adds only replacements
     * whose names are not already set. A name present on both sides is left as it is, even if its
     * other values differ. Clearing first frees room, so fewer properties are evicted during the
     * addition.
     */
    private void replaceExperiments(List<Experiment> replacements) throws ExperimentException {
        // short circuit if list is empty
        if (replacements.isEmpty()) {
            clearExperiments();
            return;
        }

        Set<String> newNames = new HashSet<>();
        for(Experiment e: replacements) {
            newNames.add(e.getName());
        }

        List<AnalyticsConnector.ConditionalUserProperty> existing = getConditionalProperties();
        Set<String> existingNames = new HashSet<>();
        for (AnalyticsConnector.ConditionalUserProperty p: existing) {
            existingNames.add(p.name);
        }
        List<AnalyticsConnector.ConditionalUserProperty> deletion = excludeExistingProperties(existing, newNames);
        clearProperties(deletion);
        // existingNames is taken before clearing. This is harmless because cleared names are never
        // among the new names.
        List<Experiment> addition = excludeExisting(replacements, existingNames);
        addExperiments(addition);
    }

    private void ensureAnalyticsAvailable() throws ExperimentException {
        // A null connector means the Analytics SDK is not present.
        if (analyticsProvider.get() == null) {
            throw new ExperimentException("The Analytics SDK is not available. Please check that the Analytics SDK is included in your app dependencies.");
        }
    }

    /**
     * This method will clear all of the experiments currently set for this origin.
     * @throws ExperimentException if the Analytics SDK is not available
     */
    public void clearExperiments() throws ExperimentException {
        ensureAnalyticsAvailable();
        clearProperties(getConditionalProperties());
    }

    /**
     * This method will set experiments as conditional user properties in the Analytics SDK.
     * @param replacementExperiments the experiments that need to be set as user properties in
     *                               the analytics SDK.
     * @throws ExperimentException if the Analytics SDK is not available or there were problems converting
     * experiments to the right format
     */
    public void updateExperiments(List<Map<String, String>> replacementExperiments) throws ExperimentException {
        // The SDK check comes before the null check, so a missing SDK is reported even when the
        // list is null.
        ensureAnalyticsAvailable();

        if (replacementExperiments == null) {
            throw new IllegalArgumentException("The replacementExperiments list is null.");
        }

        replaceExperiments(ExperimentReplacer.fromMaps(replacementExperiments));
    }
}
