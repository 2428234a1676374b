/*
 * Base for filters configured through FilterConfig init parameters, with a logger per concrete
 * class shared by subclasses and two helpers for reading values.
 */
package com.ralvalor.uaas.sso.client.filter;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConfigurationFilter implements Filter{
    protected Logger log = LoggerFactory.getLogger(getClass());
    /**
     * A missing or blank parameter yields defaultValue, which may be null. A non-blank value is
     * logged at info level and returned as is.
     */
    protected final String getPropertyFromInitParams(final FilterConfig filterConfig,
                                                     final String propertyName, final String defaultValue) {
        String value = filterConfig.getInitParameter(propertyName);
        if (CommonUtils.isNotBlank(value)) {
            log.info("通过FilterConfig.getInitParameter加载属性 [" + propertyName + "]  值等于 [" + value + "]");
            return value;
        }
        return defaultValue;
    }

    /**
     * Only "true" in any letter case gives true. Null, "yes" and "1" all give false.
     */
    protected final boolean parseBoolean(final String value) {
        return ((value != null) && value.equalsIgnoreCase("true"));
    }
}
