package com.welbezo.bugtale.agent.sysinfo;

import java.util.Map;
import java.util.Set;

/**
 * <h1>EnvironmentCollector</h1>
 * This class is able to grab the OS environment variables.
 */
public class EnvironmentCollector {

    /**
     * Get the environment variables.
     * @return Environment variables as an array of Strings of the form name-value, name-value,....
     */
    public static String[] getEnvironmentVariables() {

        try {
            Map<String, String> environmentVars = System.getenv();
            String[] environmentVarStrs = new String[environmentVars.size() << 1];

            int index = 0;
            for (String key : (Set<String>) environmentVars.keySet()) {
                environmentVarStrs[index++] = key;
                environmentVarStrs[index++] = environmentVars.get(key);
            }

            return (environmentVarStrs);
        } catch (Exception exception) {
            return new String[0];
        }
    }
}
