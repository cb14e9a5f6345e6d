{"int": [
  {"intensidad": "20.5", "unidad": "comuna", "nombre": "La Candelaria"},
  {"intensidad": "3.2", "unidad": "comuna", "nombre": "Laureles - Estadio"}
],
"acu": [
  {"acumulado": "12.0", "unidad": "comuna", "nombre": "La Candelaria"}
]}
