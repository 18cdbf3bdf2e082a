{
  "categories": [
    {
      "id": 1,
      "names": {"en": "Brands", "ru": "Бренды", "es": "Marcas", "fr": "Marques", "de": "Marken", "pl": "Marki", "pt": "Marcas"},
      "external": false,
      "levels": [
        {"id": 1, "keyword": "nike", "ru": "найк"},
        {"id": 2, "keyword": "coca cola", "ru": "кока кола"},
        {"id": 3, "keyword": "microsoft", "ru": "майкрософт"}
      ]
    },
    {
      "id": 2,
      "names": {"en": "Cars", "ru": "Машины", "es": "Coches", "fr": "Voitures", "de": "Autos", "pl": "Samochody", "pt": "Carros"},
      "external": true,
      "levels": [
        {"id": 1, "keyword": "ferrari", "ru": "феррари"},
        {"id": 2, "keyword": "toyota", "ru": "тойота"}
      ]
    }
  ]
}
