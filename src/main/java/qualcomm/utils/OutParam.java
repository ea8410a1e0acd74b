/*
 * Holds one public mutable value of type T, readable and reassignable.
 */
package qualcomm.utils;

public class OutParam<T> {
    public T value;
}
