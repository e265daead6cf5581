package io.moderne.dx.auditlog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Details that an audited call adds while it runs, filled into its description's ${key} placeholders.
 */
public class AuditContext {
    private final Map<String, String> details = new ConcurrentHashMap<>();

    /**
     * ConcurrentHashMap rejects null keys and values, so a null detail throws.
     */
    public void addDetail(String key, String value) {
        details.put(key, value);
    }

    /**
     * Placeholders with no matching detail stay as written. Details whose key is not used are
     * ignored.
     */
    String describe(String description) {
        String described = description;
        for (Map.Entry<String, String> detail : details.entrySet()) {
            described = described.replace("${" + detail.getKey() + "}", detail.getValue());
        }
        return described;
    }
}
