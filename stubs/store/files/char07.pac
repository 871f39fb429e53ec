char07
