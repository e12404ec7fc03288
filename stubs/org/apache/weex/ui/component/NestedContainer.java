// Stand-in for the Weex SDK's NestedContainer (no native renderer): the stand-in nests no instances.
package org.apache.weex.ui.component;

public interface NestedContainer {
}
