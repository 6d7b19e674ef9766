package com.zalnovex.kmap.element;

public class Printer {

    /**
     * l is the index among siblings, and last tells whether it is the parent's last child. Non-first
     * calls need space non-empty; a last child with children needs at least 4 characters.
     */
    public static void print(Cell c, String space, int l){
        if(c.getChilds() != null) {
            System.out.print(l != 0 ? space+"\n" + space.substring(0,space.length()-1) +"+---+" : "---+");
            if(last) space = space.substring(0,space.length()-4) + "    ";
            String t = space+"   |";
            for(int i = 0; i < c.getChilds().length; i++) {
                last = i == c.getChilds().length-1;
                print(c.getChilds()[i],t, i);
            }
            // Cleared, so the next tree's root is not taken for a last child.
            last = false;
        } else System.out.println(l == 0 ? "_" + c.getNData() : space + "_" + c.getNData());
    }

    public static boolean last;

    /**
     * The cases assume four children per node: 0 is first, 3 is last. space must hold at least 4
     * characters there.
     */
    public static void printX(Cell c, String space, int l){
        if(c.getChilds() != null) {
            System.out.println(space+"\n"+space+"---+");
            switch (l) {
                case 3:
                    space = space.substring(0, space.length() - 4) + "    ";
                    break;
                case 0:
                    space = space.substring(0, space.length() - 4) + "   +";
                    break;
            }
            String t = space+"   |";
            for(int i = 0; i < c.getChilds().length; i++) printX(c.getChilds()[i],t, i);
        } else System.out.println(space + "_" + c.getData());
    }
}
