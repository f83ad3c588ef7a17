/*
 * Turns numeric text into float or int, giving 0 for null or blank input; other non-numeric text
 * throws NumberFormatException.
 */
package IF;

public class Conversion {
    public float StringFloat(String numero){
        float retornar=0;
        if(numero!=null && !numero.trim().isEmpty()){
            retornar=Float.valueOf(numero);   
        }
        return retornar;
    }
    public int StringInt(String numero){
        int retornar=0;
        if(numero!=null && !numero.trim().isEmpty()){
            retornar=Integer.valueOf(numero);   
        }
        return retornar;
    }
}
