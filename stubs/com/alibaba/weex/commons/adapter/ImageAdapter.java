// Stand-in for the Weex commons ImageAdapter (registered only; no native renderer).
package com.alibaba.weex.commons.adapter;

import org.apache.weex.adapter.IWXImgLoaderAdapter;

public class ImageAdapter implements IWXImgLoaderAdapter {
}
