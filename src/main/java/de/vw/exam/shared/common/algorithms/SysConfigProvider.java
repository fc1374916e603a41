package de.vw.exam.shared.common.algorithms;

import java.util.List;
import java.util.Map;

/**
 * The data of system configurations that {@link SysConfigInheritance} works on. Configurations,
 * interfaces and implementation classes are identified by their XML ids.
 */
public interface SysConfigProvider {

	/**
	 * @param sysConfig id of a system configuration
	 * @return the ids of the configurations it inherits from (its bases); never null
	 */
	List<String> getParentSysConfigs(String sysConfig);

	/**
	 * @param sysConfig id of a system configuration
	 * @return the configuration's own assignments, interface id to implementation class id; never
	 *         null
	 */
	Map<String, String> getAssignments(String sysConfig);
}
