/*
 * Stand-in for androidx.databinding.library.baseAdapters.DataBinderMapperImpl (databinding-runtime
 * is not served): the base adapters mapper, which maps nothing.
 */
package androidx.databinding.library.baseAdapters;

import androidx.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {
}
