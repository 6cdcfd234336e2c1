/*
 * Hands out numeric string ids per form, keeping one counter per form id in a generator instance,
 * so different forms can receive the same id.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

interface FormItemIdGenerator {

    String generateId(String formId);

    public static FormItemIdGenerator createGenerator() {
        return new FormItemIdGenerator(){
            private Map<String, AtomicLong> sequenceByFormId = new ConcurrentHashMap<>();
            @Override
            public synchronized String generateId(String formId) {
                if (!sequenceByFormId.containsKey(formId)) {
                    // Incremented before use, so a form's first id is "59001".
                    sequenceByFormId.put(formId, new AtomicLong(59000L));
                }
                return String.valueOf(sequenceByFormId.get(formId).incrementAndGet());
            }};
    }
    
}
