package com.welbezo.bugtale.agent.sysinfo;

import java.util.Properties;
import java.util.Set;

/**
 * <h1>SystemPropertiesCollector</h1>
 * This class is able to grab the environment system properties.
 */
public class SystemPropertiesCollector {

    /**
     * Get the system properties.
     * @return System properties as an array of Strings of the form name-value, name-value,....
     */
    public static String[] getSystemProperties() {

        try {
            Properties properties = System.getProperties();
            Set<String> propertyNames = properties.stringPropertyNames();
            String[] propertyStrs = new String[propertyNames.size() << 1];

            int index = 0;
            for (String propertyName : propertyNames) {
                String val = (String) properties.get(propertyName);

                if(propertyName.equals("line.separator")){
                    val = val.replace("\r", "\\r")
                            .replace("\n", "\\n");
                }

                propertyStrs[index++] = propertyName;
                propertyStrs[index++] = val;
            }

            return (propertyStrs);
        } catch (Exception exception) {
            return(new String[0]);
        }
    }
}
