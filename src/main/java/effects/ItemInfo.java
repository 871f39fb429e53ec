/*
 * One row of the item list; ItemListHandler fills label from the product's productId and price
 * from its resourceId.
 */
package effects;

public class ItemInfo {
    public ProductItem product;
    public String label;
    public String price;
    public ItemKind kind;

    public ItemInfo(ProductItem product, String label, String price, ItemKind kind) {
        this.product = product;
        this.label = label;
        this.price = price;
        this.kind = kind;
    }
}
