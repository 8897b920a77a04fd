/*
 * Contract for a formula: evaluate values and report expected and used inputs.
 */
package teldera.util.formula;

public interface IFormula {
    double accept(double... values);

    int expectInputSize();

    boolean[] getUsedInputs();
}
