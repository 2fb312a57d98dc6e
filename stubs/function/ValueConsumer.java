// Stand-in for androidx.core.util.Consumer, under the name the code writes: receives one value.
package function;

public interface ValueConsumer {
    void accept(Object value);
}
