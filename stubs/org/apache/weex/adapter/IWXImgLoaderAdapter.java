// Stand-in for the Weex SDK's IWXImgLoaderAdapter (no native renderer): the stand-in renders no images.
package org.apache.weex.adapter;

public interface IWXImgLoaderAdapter {
}
