/*
 * Holds the header data of a document and computes nothing. It covers identifiers (docimpresora,
 * puerto, documento, docbase), party data (nombre, rucrif, direccion), a float net total and tax
 * rate, a note and eight free-text comment slots. Every field is public and also has a getter and
 * setter. Only totneto and alicuota add string getters. No constructor is declared, so a new
 * instance holds null strings and zero numbers until it is filled.
 */
package IF;

public class NotaDeb {
  public String docimpresora;
  public String puerto;
  public String documento;
  public String nombre;
  public String rucrif;
  public String direccion;
  /**
   * Stored as float, unlike the double amounts of NotaCreDet, so large totals keep only about
   * seven significant digits.
   */
  public float totneto;
  public float alicuota;
  public String nota;
  public String docbase;
  public String comentario2;
  public String comentario3;
  public String comentario4;
public String comentario5;
public String comentario6;
public String comentario7;
public String comentario8;
public String comentario9;
  public String getPuerto() {
		return puerto;
	}
	public void setPuerto(String puerto) {
		this.puerto = puerto;
	}
  public String getDocimpresora() {
		return docimpresora;
	}
	public void setDocimpresora(String docimpresora) {
		this.docimpresora = docimpresora;
	}
  public String getDocumento() {
		return documento;
	}
	public void setDocumento(String documento) {
		this.documento = documento;
	}
	public String getNombre() {
		return nombre;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public String getRucrif() {
		return rucrif;
	}
	public void setRucrif(String rucrif) {
		this.rucrif = rucrif;
	}
	public String getDireccion() {
		return direccion;
	}
	public void setDireccion(String direccion) {
		this.direccion = direccion;
	}
	public float getTotneto() {
		return totneto;
	}
	/**
	 * Float-to-string form: 100 gives "100.0", and from ten million upward it switches to
	 * scientific notation, e.g. "1.0E7".
	 */
	public String getTotnetoString() {
		return String.valueOf(totneto);
	}
	public void setTotneto(float totneto) {
		this.totneto = totneto;
	}
	public float getAlicuota() {
		return alicuota;
	}
	/**
	 * Same float-to-string form as getTotnetoString, so a rate of 12 gives "12.0".
	 */
	public String getAlicuotaString() {
		return String.valueOf(alicuota);
	}
	public void setAlicuota(float alicuota) {
		this.alicuota = alicuota;
	}
	public String getNota() {
		return nota;
	}
	public void setNota(String nota) {
		this.nota = nota;
	}
	
        
        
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
	
	public String getDocbase() {
		return docbase;
	}
	public void setDocbase(String docbase) {
		this.docbase = docbase;
	}
        
}
