/*
 * Holds one item line of a document: code, name, unit, quantity, unit price, tax rate, a grouping
 * number and eight free-text comment slots. It also derives formatted money strings from these
 * values. Callers can fill it through the seven-argument constructor, or through the empty one
 * followed by setters, since every field is also public. The price and total getters recompute
 * from the current precio, cantidad and alicuota on each call, so they reflect later setter
 * changes, and they return text with two decimals.
 */
package IF;

import java.text.DecimalFormat;

public class NotaCreDet {
       public String codigo;
       public String nombreart;
       public String unidad;
       public double cantidad;
       public double precio;
       /**
        * Tax rate as a percentage: geTtotalFinal divides it by 100, so 12 means 12%.
        */
       public double alicuota;
       public int agrupado;
       public String comentario2;
	   public String comentario3;
       public String comentario4;
	   public String comentario5;
       public String comentario6;
	   public String comentario7;
       public String comentario8;
	   public String comentario9;
  
    
    public NotaCreDet(){} 
    /**
     * Sets the seven core values; the comment slots stay null until their setters run.
     */
    public NotaCreDet(String codigo, String nombreart, String unidad, double cantidad, double precio, double alicuota, int agrupado) {  
       
      super(); 
      this.codigo = codigo;
      this.nombreart = nombreart;
      this.unidad = unidad;
      this.cantidad = cantidad;
      this.precio = precio;
      this.alicuota = alicuota;
      this.agrupado = agrupado; 
        
    }  
    
    public String getCodigo() {  return codigo; }  
    public void setCodigo(String codigo) {  this.codigo = codigo; }  
    
    public String getNombreart() {  return nombreart; }  
    public void setNombreart(String nombreart) {  this.nombreart = nombreart; }  
    
    public String getUnidad() {  return unidad; }  
    public void setUnidad(String unidad) {  this.unidad = unidad; }  
    
    public double getCantidad() {  return cantidad; }  
    public void setCantidad(double cantidad) {  this.cantidad = cantidad; }  
    
    public double getPrecio(){
                return precio;
                }
           /**
            * Formats only the unit price, so precio 2.5 gives "2.50" whatever the quantity.
            * DecimalFormat(String) uses the default locale, so the decimal separator may be a
            * comma.
            */
           public String getPrecioDetail(){
               DecimalFormat df = new DecimalFormat("0.00");
	       Double.valueOf(precio * cantidad); 
               return df.format(precio); 
     }
			  
			  /**
			   * Line subtotal before tax: precio 10 and cantidad 3 give "30.00". DecimalFormat
			   * rounds half-even by default, so an exact 0.125 becomes "0.12".
			   */
			  public String geTtotallinea(){
			   DecimalFormat df = new DecimalFormat("0.00");
			   Double total;
			   total = precio * cantidad;
			   return df.format(total);
			  }
			  /**
			   * Line total with tax added: precio 10, cantidad 3 and alicuota 12 give 30 * 0.12 +
			   * 30 = 33.6, formatted "33.60". A zero rate gives the same text as geTtotallinea.
			   */
			  public String geTtotalFinal(){
			   DecimalFormat df = new DecimalFormat("0.00");
			   Double total;
			   total = (precio * cantidad * (alicuota / 100)) + (precio * cantidad);
			   return df.format(total);
			  }
                
    public void setPrecio(double precio) {  this.precio = precio; }  
    
    
    public double getAlicuota() {  return alicuota; }  
    
    /**
     * Uses Java's double-to-string form, so a rate of 12 comes back as "12.0", not "12".
     */
    public String getAlicuotaString() {  return String.valueOf(alicuota); }  
    public void setAlicuota(double alicuota) {  this.alicuota = alicuota; }  
    
    public int getAgrupado() {  return agrupado; }  
    public void setAgrupado(int agrupado) {  this.agrupado = agrupado; } 
    
    public String getComentario2() {  return comentario2; }  
    public void setComentario2(String comentario) {  this.comentario2 = comentario; } 
    
	public String getComentario3() {  return comentario3; }  
    public void setComentario3(String comentario) {  this.comentario3 = comentario; } 
    
    public String getComentario4() {  return comentario4; }  
    public void setComentario4(String comentario) {  this.comentario4 = comentario; } 
    
	public String getComentario5() {  return comentario5; }  
    public void setComentario5(String comentario) {  this.comentario5 = comentario; } 
    
	
    public String getComentario6() {  return comentario6; }  
    public void setComentario6(String comentario) {  this.comentario6 = comentario; } 
    
	public String getComentario7() {  return comentario7; }  
    public void setComentario7(String comentario) {  this.comentario7 = comentario; } 
    
	public String getComentario8() {  return comentario8; }  
    public void setComentario8(String comentario) {  this.comentario8 = comentario; } 
    
	public String getComentario9() {  return comentario9; }  
    public void setComentario9(String comentario) {  this.comentario9 = comentario; } 
    
}
