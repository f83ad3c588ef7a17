/*
 * Copies an invoice header and its detail lines from FacturaCab into a new Facti entity with Facmv
 * items, then stores it through the injected FactiService. saveF maps the header fields, builds
 * one Facmv per FacturaDet in list order, attaches that list, and only then calls save inside a
 * try, so a failure to store is printed instead of thrown.
 */
package IF;

import cma.gestionpos.model.Facmv;
import cma.gestionpos.model.Facti;
import cma.gestionpos.service.FactiService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.stereotype.Service;

@Service
@Configurable
public class DataRun {
    
    /**
     * Filled by Spring injection; if it is null, the exception from save is caught and printed
     * like any other storage error.
     */
    @Autowired
    private FactiService facti;
    
    public void saveF(FacturaCab fac){
        Facti fe = new Facti();
            fe.setDocumento(fac.getDocumento());
            fe.setCliente(fac.getNombre());
            fe.setRuc(fac.getRucrif());
            fe.setDireccion(fac.getDireccion());
            fe.setTotaldescuento(fac.getTotdesc());
            fe.setTotalpago(fac.getTotpagos());
            fe.setTotalfinal(fac.getTotfinal());
            fe.setRecargos(fac.getRecargos());
            fe.setPor_recargos(fac.getPorcrecar());
            fe.setEfectivo(fac.getEfectivo());
            fe.setCheque(fac.getCheque());
            fe.setTdc(fac.getTarcredito());
            fe.setTdd(fac.getTardebito());
            fe.setNotacredito(fac.getNotcre());
            fe.setOtraforma(fac.getOtraforma());
            fe.setDv(fac.getDv());
            fe.setComentario(fac.getComentario());
            fe.setVendedor(fac.getVendedor());
            // Header comments shift down by one place: comentario2 of FacturaCab goes to
            // comentario1 of Facti, up to comentario9 into comentario8, while comentario maps to
            // comentario. Detail comments below shift the same way.
            fe.setComentario1(fac.getComentario2());
            fe.setComentario2(fac.getComentario3());
            fe.setComentario3(fac.getComentario4());
            fe.setComentario4(fac.getComentario5());
            fe.setComentario5(fac.getComentario6());
            fe.setComentario6(fac.getComentario7());
            fe.setComentario7(fac.getComentario8());
            fe.setComentario8(fac.getComentario9());
            // The same printer document value fills both serialfiscal and numero_fiscal.
            fe.setSerialfiscal(fac.getDocumentoImpresora());
            fe.setNumero_fiscal(fac.getDocumentoImpresora());
            // The print time is the moment saveF runs, not FacturaCab's fecha or fecha_impresion.
            fe.setFecha_impresion(new Date());
        
        List<Facmv> items = new ArrayList<>();
        // This runs outside the try, so a null list set through setFacMV throws to the caller
        // before anything is stored. An empty list stores a Facti with no products.
        fac.getFacMV().stream().forEach(p -> {
            Facmv prod = new Facmv();
                prod.setDocumento(fac.getDocumento());
                prod.setCodigo(p.getCodigo());
                prod.setNombre(p.getNombreart());
                prod.setUnidad_venta(p.getUnidad());
                prod.setComentario1(p.getComentario2());
                prod.setComentario2(p.getComentario3());
                prod.setComentario3(p.getComentario4());
                prod.setComentario4(p.getComentario5());
                prod.setComentario5(p.getComentario6());
                prod.setComentario6(p.getComentario7());
                prod.setComentario7(p.getComentario8());
                prod.setComentario8(p.getComentario9());
                // The total is the unit price times the quantity, as the interface screens store it;
                // the net price is the unit price.
                prod.setTotal(p.getPrecio()*p.getCantidad());
                prod.setCantidad(p.getCantidad());
                prod.setPrecio_neto(p.getPrecio());
                prod.setAlicuota(p.getAlicuota());
                // Alicuota and discount are copied as given; the total set above applies neither
                // of them.
                prod.setDescuento(p.getDescuento());
                prod.setIsc(p.getIsc());
                items.add(prod);
        });
            System.out.println("IF.DataRun.saveF()");
            System.out.println(this.facti);
            fe.setProductos( items);
        try {
            facti.save(fe);
        } catch (Exception e) {
          System.out.println("ERROR EN EL REGISTRO DEL DATO");
          System.out.println(e);
        }
    }
}
