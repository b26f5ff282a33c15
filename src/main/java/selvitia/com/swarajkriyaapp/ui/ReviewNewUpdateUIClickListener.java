/*
 * Declares an empty interface with no methods to implement.
 */
package selvitia.com.swarajkriyaapp.ui;

public interface ReviewNewUpdateUIClickListener {
}
