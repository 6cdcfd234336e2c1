/*
 * Marker interface with no members, shared by the version-based dependency types.
 */
package dravedor.erp.framework.core.dependencies;

public interface Dependency {
}
