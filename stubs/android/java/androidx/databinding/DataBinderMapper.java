/*
 * Stand-in for androidx.databinding.DataBinderMapper (databinding-runtime is not served). Only
 * the member the app's DataBinderMapperImpl uses.
 */
package androidx.databinding;

import java.util.Collections;
import java.util.List;

/**
 * Unlike the library class, this stub declares none of the abstract binding lookups such as
 * getDataBinder and getLayoutId.
 */
public abstract class DataBinderMapper {

    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
