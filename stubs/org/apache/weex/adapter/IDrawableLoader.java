// Stand-in for the Weex SDK's IDrawableLoader (no native renderer): the stand-in renders no drawables.
package org.apache.weex.adapter;

public interface IDrawableLoader {
}
