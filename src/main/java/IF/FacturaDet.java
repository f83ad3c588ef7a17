/*
 * Holds one invoice detail line and formats derived amounts as text. The full constructor computes
 * totallinea once. The two-decimal total getters recompute from the current precio and cantidad on
 * every call, so they follow later setter changes and ignore totallinea.
 */
package IF;

import java.text.DecimalFormat;

public class FacturaDet 
{

    public String codigo;
    public String nombreart;
    public String unidad;
    public float cantidad;
    public float precio;
    /**
     * Written only by the full constructor and setTotallinea; no getter reads it.
     */
    public float totallinea;
    public float alicuota;
    public float descuento;
    public int agrupado;
    public float isc;
    //comentarios de las facturas
    public String comentario2;
    public String comentario3;
    public String comentario4;
    public String comentario5;
    public String comentario6;
    public String comentario7;
    public String comentario8;
    public String comentario9;
    
    /**
     * Leaves numbers at zero and strings null; totallinea stays 0 even after precio and cantidad
     * are set.
     */
    public FacturaDet() 
    {
    }

    public FacturaDet(String codigo, String nombreart, String unidad, float cantidad, float precio, float alicuota, float descuento, int agrupado, float isc) {
        this.codigo = codigo;
        this.nombreart = nombreart;
        this.unidad = unidad;
        this.cantidad = cantidad;
        this.precio = precio;
        this.alicuota = alicuota;
        this.agrupado = agrupado;
        this.descuento=descuento;
        // With precio 2.5 and cantidad 4 this stores 10.0.
        this.totallinea = precio * cantidad;
        this.isc = isc;
    }
    
    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getNombreart() {
        return nombreart;
    }

    public void setNombreart(String nombreart) {
        this.nombreart = nombreart;
    }

    public String getUnidad() {
        return unidad;
    }

    public void setUnidad(String unidad) {
        this.unidad = unidad;
    }

    public String getCantidadString() {
         return String.valueOf(cantidad);
    }     
    
    /**
     * Widens the float to double, so 0.1f reads as 0.10000000149011612. DataRun multiplies these
     * double values when it builds the stored total.
     */
    public double getCantidad() {
        return cantidad;
    }

    public void setCantidad(float cantidad) {
        this.cantidad = cantidad;
    }
    
    public String getPrecioString() {
         return String.valueOf(precio);
    }     

    public double getPrecio() {
        return precio;
    }

    public void setPrecio(float precio) {
        this.precio = precio;
    }

    public String geTtotallinea() {
         // The pattern 0.00 always shows two decimals and at least one integer digit, using the
         // default locale's separator: 10 becomes 10.00 and 0.5 becomes 0.50.
         DecimalFormat df = new DecimalFormat("0.00");
         Float total = precio * cantidad;
         return df.format(total);    
    }
    
     /**
      * Formats only the unit price with two decimals.
      */
     public String getPrecioDetail() {
         DecimalFormat df = new DecimalFormat("0.00");
         Float total = precio * cantidad;         
         return df.format(precio);    
    }
    
    public String geTtotalFinal() {
         DecimalFormat df = new DecimalFormat("0.00");
         // Adds alicuota as a percentage on top of the line amount, with no discount applied. With
         // precio 10, cantidad 3 and alicuota 7: 30 × 0.07 + 30 = 32.10.
         Float total = precio * cantidad * (alicuota/100) + (precio * cantidad);         
         return df.format(total);    
    }
    
    public void setTotallinea(float totallinea) {
        this.totallinea = totallinea;
    }

    public String getAlicuotaString() {
         return String.valueOf(alicuota);
    }  
    
    public float getAlicuota() {
        return alicuota;
    }

    public void setAlicuota(float alicuota) {
        this.alicuota = alicuota;
    }
    
    public float getDescuento() {
        return descuento;
    }

    public void setDescuento(float descuento) {
        this.descuento = descuento;
    }
    
    /**
     * Returns the int as text, so 1 becomes "1", while setAgrupado takes an int.
     */
    public String getAgrupado() {
         return String.valueOf(agrupado);
    }  
    
    public String getComentario2() {
        return comentario2;
    }

    public void setComentario2(String comentario) {
        this.comentario2 = comentario;
    }

    public String getComentario3() {
        return comentario3;
    }

    public void setComentario3(String comentario) {
        this.comentario3 = comentario;
    }

    public String getComentario4() {
        return comentario4;
    }

    public void setComentario4(String comentario) {
        this.comentario4 = comentario;
    }

    public String getComentario5() {
        return comentario5;
    }

    public void setComentario5(String comentario) {
        this.comentario5 = comentario;
    }

    public String getComentario6() {
        return comentario6;
    }

    public void setComentario6(String comentario) {
        this.comentario6 = comentario;
    }

    public String getComentario7() {
        return comentario7;
    }

    public void setComentario7(String comentario) {
        this.comentario7 = comentario;
    }

    public String getComentario8() {
        return comentario8;
    }

    public void setComentario8(String comentario) {
        this.comentario8 = comentario;
    }

    public String getComentario9() {
        return comentario9;
    }

    public void setComentario9(String comentario) {
        this.comentario9 = comentario;
    }
    
    public void setAgrupado(int agrupado) {
        this.agrupado = agrupado;
    }
    
    /**
     * Returns text, for example 0f becomes "0.0", and DataRun passes this String on to the stored
     * item.
     */
    public String getIsc() {
        return String.valueOf(isc);
    }

    public void setIsc(float isc) {
        this.isc = isc;
    }
    
}
