package com.Valrilor.funnyfaceeditor.common;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/** The no-op filter: the photo as it is. */
public class PassThroughFilter extends GPUImageFilter {
}
