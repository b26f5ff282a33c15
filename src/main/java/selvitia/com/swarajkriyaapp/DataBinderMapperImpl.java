/*
 * Registers no layout bindings of its own and hands every binding lookup to the data binding base
 * adapters mapper.
 */
package selvitia.com.swarajkriyaapp;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  private static final SparseIntArray mappings;
  static {
    mappings = new SparseIntArray(0);
  }

  @Override
  public List collectDependencies() {
    ArrayList result = new ArrayList(1);
    // Returns just that one dependency mapper.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
}
