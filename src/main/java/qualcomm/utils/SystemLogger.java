package qualcomm.utils;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

/**
 * Log4j2 set-up shared by the tools. Class loggers may be taken before configure() runs; the new
 * configuration then applies to them as well.
 */
public class SystemLogger {

	public static Logger getLogger(Class<?> clazz) {
		return LogManager.getLogger(clazz);
	}

	/**
	 * Sends every logger's records at or above level to logFile and to the console. OFF silences
	 * both. Each call replaces the previous configuration.
	 */
	public static Logger configure(Class<?> clazz, Level level, String logFile) {
		ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
		LayoutComponentBuilder layout = builder.newLayout("PatternLayout")
				.addAttribute("pattern", "%d{yyyy-MM-dd HH:mm:ss} %-5level %c{1} - %msg%n");

		builder.add(builder.newAppender("Console", "Console").add(layout));
		builder.add(builder.newAppender("File", "File").addAttribute("fileName", logFile).add(layout));
		builder.add(builder.newRootLogger(level)
				.add(builder.newAppenderRef("Console"))
				.add(builder.newAppenderRef("File")));

		Configurator.reconfigure(builder.build());

		return getLogger(clazz);
	}
}
