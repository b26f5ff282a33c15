/*
 * Declares no members, so implementing it adds no constants or methods.
 */
package selvitia.com.swarajkriyaapp;

public interface KeyConstant {
}
